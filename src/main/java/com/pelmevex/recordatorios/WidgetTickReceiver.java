package com.pelmevex.recordatorios;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Alarma que repinta el widget aunque el caché no cambie (p. ej. cambia el "hoy"). */
public class WidgetTickReceiver extends BroadcastReceiver {
    /**
     * The intent's action is not checked, so any broadcast here forces a repaint.
     */
    @Override public void onReceive(Context ctx, Intent intent) { RecWidgetProvider.forceRefresh(ctx); }
}
