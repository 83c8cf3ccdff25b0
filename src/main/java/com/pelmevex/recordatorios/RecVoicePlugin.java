/*
 * Launches the system speech recognizer for a Capacitor call and resolves with the first
 * recognized text; listen starts the activity and the result returns through onResult, whose name
 * must match the string given to startActivityForResult.
 */
package com.pelmevex.recordatorios;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;

/**
 * Dictado de voz usando el reconocedor nativo del sistema vía
 * startActivityForResult. Devuelve el primer texto reconocido.
 */
@CapacitorPlugin(name = "RecVoice")
public class RecVoicePlugin extends Plugin {

    @PluginMethod
    public void listen(PluginCall call) {
        // Free-form Spanish (Venezuela) dictation with one result, so matches carries a single
        // best guess.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "es-VE");
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "es-VE");
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Dime el recordatorio");
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        // If launching throws, the call is rejected with "sin_reconocedor" and onResult never
        // runs.
        try {
            startActivityForResult(call, intent, "onResult");
        } catch (Exception e) {
            call.reject("sin_reconocedor");
        }
    }

    @ActivityCallback
    private void onResult(PluginCall call, ActivityResult result) {
        if (call == null) return;
        // Cancel or a missing result intent still resolves, with empty text and cancelled=true; OK
        // without matches yields empty text and no flag.
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            ArrayList<String> matches = result.getData().getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            String text = (matches != null && !matches.isEmpty()) ? matches.get(0) : "";
            JSObject out = new JSObject();
            out.put("text", text);
            call.resolve(out);
        } else {
            JSObject out = new JSObject();
            out.put("text", "");
            out.put("cancelled", true);
            call.resolve(out);
        }
    }
}
