/*
 * Runs startup work after a boot, including the locked boot before unlock: it updates the day
 * icon, ensures scheduled work and the notification service, re-arms saved alarms, records
 * diagnostics, refreshes widgets and launches follow-up jobs.
 */
package com.pelmevex.recordatorios;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Ícono del día antes de cualquier guarda.
        IconoDia.sync(ctx);
        if (intent == null) return;
        String a = intent.getAction();
        // Other actions stop here, so only boot broadcasts re-arm alarms.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(a)
                && !"android.intent.action.LOCKED_BOOT_COMPLETED".equals(a)) return;
        WorkScheduler.ensure(ctx);
        NtfyService.start(ctx);
        AlarmScheduler.rearmAll(ctx);
        // Sello de diagnóstico del arranque.
        try {
            RecApi.prefs(ctx).edit()
                .putLong("diag_boot_at", System.currentTimeMillis())
                .putInt("diag_boot_n", RecApi.prefs(ctx).getInt("diag_armed_n", 0))
                .apply();
            RecWidgetProvider.refreshAll(ctx);
        } catch (Exception ignored) {}
        new RefrescoInstalar(ctx).start();
        // Trabajo puntual tras el arranque.
        WorkScheduler.once(ctx);
    }
}
