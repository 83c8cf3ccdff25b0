/*
 * Lets the web side request an immediate widget repaint; refreshAll may still skip it when stored
 * data and day match the last paint within five minutes.
 */
package com.pelmevex.recordatorios;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Bridge: la web llama refresh() para repintar el widget al instante. */
@CapacitorPlugin(name = "RecWidget")
public class RecWidgetPlugin extends Plugin {
    @PluginMethod
    public void refresh(PluginCall call) {
        try {
            RecWidgetProvider.refreshAll(getContext());
            call.resolve();
        } catch (Exception e) {
            call.reject("widget refresh falló", e);
        }
    }
}
