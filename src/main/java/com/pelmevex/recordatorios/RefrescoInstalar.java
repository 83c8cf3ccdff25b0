/*
 * Runs the install-time refresh on its own thread once start is called, keeping the sync off the
 * caller's thread. The steps run strictly in order because the second widget refresh has to come
 * after the sync to show its data.
 */
package com.pelmevex.recordatorios;

import android.content.Context;

/**
 * Instalar: refresca el widget, sincroniza una vez y vuelve a refrescar el
 * widget. Cada paso ignora sus errores.
 */
public class RefrescoInstalar extends Thread {
    private final Context ctx;
    public RefrescoInstalar(Context c) { this.ctx = c; }
    @Override public void run() {
        try { RecWidgetProvider.refreshAll(ctx); } catch (Throwable t) {}       // no quedar en blanco
        // Catching Throwable also swallows Errors, so the thread always reaches the final refresh.
        try { SyncEngine.runOnce(ctx, "instalar"); } catch (Throwable t) {}
        try { RecWidgetProvider.refreshAll(ctx); } catch (Throwable t) {}       // repintar con lo sincronizado
    }
}
