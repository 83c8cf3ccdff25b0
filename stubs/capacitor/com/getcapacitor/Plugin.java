/* Stand-in for Capacitor (stubs/capacitor, see README): base class of the app's plugins. */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class Plugin {
    Bridge bridge;

    public Context getContext() { return bridge.getActivity(); }

    public Activity getActivity() { return bridge.getActivity(); }

    /** Starts intent; its result goes to the @ActivityCallback method named callbackName. */
    public void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
        bridge.startForResult(this, call, intent, callbackName);
    }
}
