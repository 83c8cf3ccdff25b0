/* Stand-in for Capacitor (stubs/capacitor, see README): one call from the page, answered once. */
package com.getcapacitor;

import org.json.JSONObject;

public class PluginCall {
    private final Bridge bridge;
    final String pluginId, methodName, callbackId;
    private final JSONObject options;

    PluginCall(Bridge bridge, String pluginId, String methodName, String callbackId, JSONObject options) {
        this.bridge = bridge;
        this.pluginId = pluginId;
        this.methodName = methodName;
        this.callbackId = callbackId;
        this.options = options == null ? new JSONObject() : options;
    }

    public String getString(String name, String defaultValue) {
        Object v = options.opt(name);
        return v instanceof String ? (String) v : defaultValue;
    }

    public void resolve() { resolve(new JSObject()); }

    public void resolve(JSObject data) { bridge.answer(this, true, data); }

    public void reject(String message) { reject(message, null); }

    public void reject(String message, Exception e) {
        JSObject error = new JSObject().put("message", message);
        if (e != null) error.put("cause", String.valueOf(e));
        bridge.answer(this, false, error);
    }
}
