/* Stand-in for Capacitor (stubs/capacitor, see README): the activity that holds the page and its bridge. */
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends Activity {
    private final List<Class<? extends Plugin>> plugins = new ArrayList<>();
    private Bridge bridge;

    public void registerPlugin(Class<? extends Plugin> plugin) {
        if (bridge != null) bridge.register(plugin); else plugins.add(plugin);
    }

    public Bridge getBridge() { return bridge; }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The page loads below from a file URL, whereas Capacitor's BridgeActivity serves
        // assets/public through a local http server.
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        bridge = new Bridge(this, webView);
        for (Class<? extends Plugin> p : plugins) bridge.register(p);
        webView.addJavascriptInterface(bridge, "androidBridge");
        // the web layer ships as assets/public, outside this repository
        webView.loadUrl("file:///android_asset/public/index.html");
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        bridge.onActivityResult(requestCode, resultCode, data);
    }
}
