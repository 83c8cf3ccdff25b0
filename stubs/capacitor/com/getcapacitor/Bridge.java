/*
 * Stand-in for Capacitor (stubs/capacitor, see README): the page posts
 * {pluginId, methodName, options, callbackId} to androidBridge.postMessage; the named
 * @PluginMethod runs on the main thread and its resolve/reject goes back to the page as
 * window.Capacitor.fromNative({callbackId, pluginId, methodName, success, data|error}).
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Bridge {
    static final int RESULT_REQUEST = 0xCA9;
    private final Activity activity;
    private final WebView webView;
    private final Map<String, Plugin> plugins = new HashMap<>();
    private Plugin resultPlugin;
    private PluginCall resultCall;
    private String resultCallback;

    Bridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    public WebView getWebView() { return webView; }

    Activity getActivity() { return activity; }

    void register(Class<? extends Plugin> type) {
        try {
            Plugin p = type.getDeclaredConstructor().newInstance();
            p.bridge = this;
            plugins.put(type.getAnnotation(CapacitorPlugin.class).name(), p);
        } catch (ReflectiveOperationException e) { throw new IllegalArgumentException(type.getName(), e); }
    }

    @JavascriptInterface
    public void postMessage(String message) {
        // Plugin methods run on the UI thread in this stub, whereas Capacitor runs them on its own
        // background handler thread.
        activity.runOnUiThread(() -> {
            PluginCall call;
            try {
                JSONObject m = new JSONObject(message);
                call = new PluginCall(this, m.optString("pluginId"), m.optString("methodName"),
                    m.optString("callbackId"), m.optJSONObject("options"));
            } catch (Exception e) { return; }
            Plugin p = plugins.get(call.pluginId);
            if (p == null) { call.reject("plugin not registered: " + call.pluginId); return; }
            try {
                Method m = p.getClass().getMethod(call.methodName, PluginCall.class);
                if (!m.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(call.methodName);
                m.invoke(p, call);
            } catch (NoSuchMethodException e) {
                call.reject("method not implemented: " + call.methodName);
            } catch (InvocationTargetException e) {
                call.reject(String.valueOf(e.getCause()), e.getCause() instanceof Exception ? (Exception) e.getCause() : null);
            } catch (IllegalAccessException e) { call.reject(String.valueOf(e), e); }
        });
    }

    void answer(PluginCall call, boolean success, JSObject payload) {
        JSObject r = new JSObject().put("callbackId", call.callbackId).put("pluginId", call.pluginId)
            .put("methodName", call.methodName).put("success", success).put(success ? "data" : "error", payload);
        activity.runOnUiThread(() ->
            webView.evaluateJavascript("window.Capacitor&&window.Capacitor.fromNative(" + r + ");", null));
    }

    void startForResult(Plugin plugin, PluginCall call, Intent intent, String callbackName) {
        resultPlugin = plugin;
        resultCall = call;
        resultCallback = callbackName;
        activity.startActivityForResult(intent, RESULT_REQUEST);
    }

    void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != RESULT_REQUEST || resultPlugin == null) return;
        Plugin p = resultPlugin;
        PluginCall call = resultCall;
        resultPlugin = null;
        resultCall = null;
        try {
            Method m = p.getClass().getDeclaredMethod(resultCallback, PluginCall.class, ActivityResult.class);
            if (!m.isAnnotationPresent(ActivityCallback.class)) throw new NoSuchMethodException(resultCallback);
            m.setAccessible(true);
            m.invoke(p, call, new ActivityResult(resultCode, data));
        } catch (ReflectiveOperationException e) {
            call.reject("activity callback failed: " + resultCallback, e);
        }
    }
}
