/*
 * Hosts the web page in a Capacitor bridge, exposes RecStore to its JavaScript, and on creation
 * starts the periodic sync and the foreground listener service. Launch intents and later intents
 * both go through handOn. When the "ring" extra is true, handOn starts the looping alarm tone, and
 * it passes the recognised extras to the page as a single JSON object. The tone player is kept in
 * the static ring field, which startRingTone and stopRingTone share under the class lock, so ring
 * never holds more than one player.
 */
package com.pelmevex.recordatorios;

import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

import org.json.JSONObject;

/** Pantalla única: la web con sus plugins, el almacén nativo y el timbre de alarma. */
public class MainActivity extends BridgeActivity {
    static WebView webRef;
    static MediaPlayer ring;

    @Override public void onCreate(Bundle savedInstanceState) {
        // All three plugins are registered before super.onCreate builds the bridge, because
        // Capacitor only wires up plugins registered by then.
        registerPlugin(RecSyncPlugin.class);
        registerPlugin(RecVoicePlugin.class);
        registerPlugin(RecWidgetPlugin.class);
        super.onCreate(savedInstanceState);
        // The field is static so that nudgeWeb and the tests can reach the WebView with no
        // activity instance; each onCreate overwrites it with the newest view.
        webRef = getBridge().getWebView();
        webRef.addJavascriptInterface(new RecStore(this), "RecStore");
        // Lo que una instalación nueva necesita en segundo plano.
        WorkScheduler.ensure(this);
        NtfyService.start(this);
        handOn(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent pointing at the newest intent rather than the one that
        // launched the activity.
        setIntent(intent);
        handOn(intent);
    }

    /** ring / rid / open_rid / newChooser pasan a la web (window.__recIntent, si existe). */
    private void handOn(Intent in) {
        if (in == null) return;
        if (in.getBooleanExtra("ring", false)) startRingTone(this);
        try {
            JSONObject o = new JSONObject();
            if (in.hasExtra("ring")) o.put("ring", in.getBooleanExtra("ring", false));
            if (in.hasExtra("rid")) o.put("rid", in.getStringExtra("rid"));
            if (in.hasExtra("open_rid")) o.put("open_rid", in.getStringExtra("open_rid"));
            if (in.hasExtra("newChooser")) o.put("newChooser", in.getBooleanExtra("newChooser", false));
            // No script runs when none of the four extras is present. With only open_rid "r5", the
            // page receives {"open_rid":"r5"}. The && guard makes the call a no-op when the page
            // has not defined the hook.
            if (o.length() > 0)
                webRef.evaluateJavascript("window.__recIntent&&window.__recIntent(" + o + ");", null);
        } catch (Exception ignored) {}
    }

    /** Timbre raw/alarma_fija en bucle, como alarma. */
    static synchronized void startRingTone(Context c) {
        // Any tone already playing is released first, so a second ring replaces the first instead
        // of adding a player.
        stopRingTone();
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            mp.setDataSource(c, Uri.parse("android.resource://" + c.getPackageName() + "/" + R.raw.alarma_fija));
            mp.setLooping(true);
            mp.prepare();
            mp.start();
            // ring is assigned only after start succeeds. On any failure the new player is
            // released and ring stays null, because stopRingTone cleared it.
            ring = mp;
        } catch (Exception e) { mp.release(); }
    }

    static synchronized void stopRingTone() {
        if (ring == null) return;
        try { ring.stop(); } catch (Exception ignored) {}
        // release runs even when stop threw, and ring is cleared so a later stop returns early.
        ring.release();
        ring = null;
    }

    /** Pide a la web que se recargue (WebRefresh), en el hilo principal. */
    static void nudgeWeb() { new Handler(Looper.getMainLooper()).post(new WebRefresh()); }
}
