package com.pelmevex.recordatorios;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Tras una actualización de la app: repinta el widget, reinicia servicios y re-arma las alarmas. */
public class UpdateReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context c, Intent intent) {
    if (intent == null) return;
    // Ignores every other broadcast.
    if (!Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) return;
    // Primero se repinta el widget, antes de lo demás.
    try { RecWidgetProvider.refreshAll(c); } catch (Exception ignore) {}
    new RefrescoInstalar(c).start();
    try { NtfyService.stamp(c, "diag_upd_at"); } catch (Exception ignore) {}
    try { WorkScheduler.ensure(c); } catch (Exception ignore) {}
    // A failed start leaves a diag_ntfy_err_at mark.
    try { NtfyService.start(c); } catch (Exception ignore) { NtfyService.stamp(c, "diag_ntfy_err_at"); }
    try { AlarmScheduler.rearmAll(c); } catch (Exception ignore) {}
    try { WorkScheduler.once(c); } catch (Exception ignore) {}
  }
}
