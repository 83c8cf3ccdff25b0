/*
 * Exposes a Capacitor plugin named RecSync that the web layer calls to schedule alarms, check
 * device permissions, open system settings screens and read sync status. Each method reads its
 * arguments from the PluginCall and hands the work to helper classes or Android services. It
 * answers with resolve, carrying a JSObject when there is data, or with reject, carrying the
 * caught exception. Status methods only read timestamps and counters from the SharedPreferences
 * returned by RecApi.prefs, so they report whatever other components stored there. Settings
 * screens are started from the plugin context rather than an activity, which is why every Intent
 * gets FLAG_ACTIVITY_NEW_TASK.
 */
package com.pelmevex.recordatorios;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONArray;

/**
 * Puente con la web: aplazados, alarmas, permisos, diagnostico y sincronizacion.
 * Cualquier error responde reject en vez de explotar.
 */
@CapacitorPlugin(name = "RecSync")
public class RecSyncPlugin extends Plugin {

    // Devuelve los "aplazar" guardados y los consume.
    @PluginMethod
    public void getSnoozes(PluginCall call) {
        try {
            JSObject out = new JSObject();
            // The value is sent under the key "json", so the web side has to parse it itself.
            out.put("json", AlarmScheduler.takeSnoozes(getContext()));
            call.resolve(out);
        } catch (Exception e) { call.reject("getSnoozes fallo", e); }
    }

    // Recibe la lista de alarmas en JSON, la filtra (Hermano.filtrar) y programa
    // los disparos.
    @PluginMethod
    public void scheduleAlarms(PluginCall call) {
        try {
            // A missing "json" argument defaults to "[]", so an empty array goes through the
            // filter. Malformed text makes the JSONArray constructor throw JSONException, which
            // the catch turns into a reject.
            String json = call.getString("json", "[]");
            JSONArray arr = new JSONArray(json);
            Context ctx = getContext();
            // Filtering runs first, so scheduleAll only receives the array that Hermano.filtrar
            // returns, not the raw input.
            AlarmScheduler.scheduleAll(ctx, Hermano.filtrar(ctx, arr));
            call.resolve();
        } catch (Exception e) { call.reject("scheduleAlarms fallo", e); }
    }

    // ¿La app esta exenta de "optimizacion de bateria"? (ignoring=true = bien)
    @PluginMethod
    public void batteryStatus(PluginCall call) {
        try {
            PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            JSObject out = new JSObject();
            // Below API 23 (M) the result is true without asking PowerManager. The short-circuit
            // also keeps isIgnoringBatteryOptimizations, added in API 23, from being called on
            // older devices.
            boolean ignoring = Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || pm.isIgnoringBatteryOptimizations(getContext().getPackageName());
            out.put("ignoring", ignoring);
            call.resolve(out);
        } catch (Exception e) { call.reject("batteryStatus fallo", e); }
    }

    // Abre el dialogo del sistema para quedar exentos de la optimizacion de
    // bateria; si no se puede, abre la lista general de optimizacion.
    @PluginMethod
    public void requestBatteryExemption(PluginCall call) {
        try {
            // The package: URI points the request at this app. If no activity handles this action,
            // startActivity throws and control drops into the fallback below.
            Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + getContext().getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            call.resolve();
        } catch (Exception e) {
            try {
                // The fallback opens the general list, where the user has to find the app by hand.
                // If this also fails, the call rejects with e2 and the first exception is dropped.
                Intent i = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(i);
                call.resolve();
            } catch (Exception e2) { call.reject("requestBatteryExemption fallo", e2); }
        }
    }

    // Diagnostico de permisos:
    //  - notif = notificaciones habilitadas
    //  - exact/fullscreen = alarmas exactas / pantalla completa
    //  - battery = exento de optimizacion de bateria
    //  - st_* = timestamps (epoch ms) guardados por etapa
    //    (st_sync/st_fail/st_ping/st_conn/st_ack)
    @PluginMethod
    public void permStatus(PluginCall call) {
        try {
            Context ctx = getContext();
            JSObject out = new JSObject();
            out.put("notif", NotificationManagerCompat.from(ctx).areNotificationsEnabled());
            // Exact alarms need a separate grant only from API 31 (S), so earlier versions always
            // report true.
            out.put("exact", Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? ((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).canScheduleExactAlarms() : true);
            // canUseFullScreenIntent exists only from API 34 (UPSIDE_DOWN_CAKE); older versions
            // report true.
            out.put("fullscreen", Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                ? ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).canUseFullScreenIntent() : true);
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            out.put("battery", Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || pm.isIgnoringBatteryOptimizations(ctx.getPackageName()));

            // Absent keys read as 0, so a 0 means that stage never stored a timestamp.
            SharedPreferences p = RecApi.prefs(ctx);
            for (String k : new String[]{"st_sync", "st_fail", "st_ping",
                    "st_conn",
                    "st_ack"
                    }) {
                out.put(k, p.getLong(k, 0));
            }
            // Rastro de dispositivo (diag_*):
            //  - boot_at: ultimo reinicio del celular.
            //  - armed_at/armed_n: cuando se armaron los disparos y cuantos.
            //  - fire_at: ultimo disparo de alarma.
            //  - ntfy_err_at: ultimo error registrado.
            //  - upd_at: ultimo update.
            for (String k : new String[]{"diag_boot_at", "diag_armed_at", "diag_fire_at",
                    "diag_ntfy_err_at", "diag_upd_at"}) {
                out.put(k, p.getLong(k, 0));
            }
            // This key is read with getInt. A value of another type stored under it makes
            // SharedPreferences throw ClassCastException, which ends in a reject.
            out.put("armed_n", p.getInt("diag_armed_n", 0));
            // Origen del ultimo sync aplicado.
            out.put("sync_origin", p.getString("diag_sync_origin", ""));
            // Cuantos recordatorios muestra el widget y cuando se refresco
            // (-1 = todavia no hay dato).
            out.put("widget_n", p.getInt("st_widn", -1));
            out.put("st_wid", p.getLong("st_wid", 0));
            call.resolve(out);
        } catch (Exception e) { call.reject("permStatus fallo", e); }
    }

    // Abre el permiso "Mostrar notificaciones a pantalla completa" (Android 14+);
    // en versiones anteriores, los ajustes de notificaciones de la app.
    @PluginMethod
    public void requestFullScreen(PluginCall call) {
        try {
            Intent i;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // Unlike the battery and channel methods, there is no fallback here: if the screen
                // cannot be opened, the call is rejected.
                i = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                    Uri.parse("package:" + getContext().getPackageName()));
            } else {
                i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                i.putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
            }
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            call.resolve();
        } catch (Exception e) { call.reject("requestFullScreen fallo", e); }
    }

    // Abre los ajustes de notificaciones de la app (para habilitarlas a mano).
    @PluginMethod
    public void requestNotifSettings(PluginCall call) {
        try {
            Intent i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            i.putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            call.resolve();
        } catch (Exception e) { call.reject("requestNotifSettings fallo", e); }
    }

    // Abre los ajustes del canal de sincronizacion ("rec_sync").
    @PluginMethod
    public void openSyncChannelSettings(PluginCall call) {
        try {
            Intent i;
            // Per-channel settings exist from API 26 (O). Below that, the channel id is still
            // added, but the action opens the app-level notification page.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                i = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                i.putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
                i.putExtra(Settings.EXTRA_CHANNEL_ID, "rec_sync");
            } else {
                i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                i.putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
                i.putExtra(Settings.EXTRA_CHANNEL_ID, "rec_sync");
            }
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            call.resolve();
        } catch (Exception e) {
            // Si no se pudo abrir el canal, abrir los ajustes generales de la app.
            try {
                // The fallback drops the channel id and shows the app-level page; if that also
                // fails, the call rejects with "no se pudo abrir".
                Intent i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                i.putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(i);
                call.resolve();
            } catch (Exception e2) { call.reject("no se pudo abrir", e2); }
        }
    }

    // Devuelve los timestamps de estado que guarda el servicio de sincronizacion
    // (st_*), si el servicio esta corriendo y cuantos recordatorios muestra el widget.
    @PluginMethod
    public void getSyncStatus(PluginCall call) {
        try {
            SharedPreferences p = RecApi.prefs(getContext());
            JSObject out = new JSObject();
            // Compared with permStatus, this list adds st_svc and st_dog and leaves out st_ack.
            // Each absent key reads as 0.
            for (String k : new String[]{"st_svc", "st_conn", "st_ping", "st_sync", "st_fail", "st_dog", "st_wid"}) {
                out.put(k, p.getLong(k, 0));
            }
            // running is read directly from a static field of NtfyService, so it reflects only
            // this process.
            out.put("running", NtfyService.running);
            // Here an absent st_widn reads as 0, whereas permStatus reports -1 for the same
            // missing key.
            out.put("widn", p.getInt("st_widn", 0));
            call.resolve(out);
        } catch (Exception e) { call.reject("getSyncStatus fallo", e); }
    }

    // Pide una sincronizacion inmediata (WorkScheduler.once) y devuelve enseguida.
    @PluginMethod
    public void syncNow(PluginCall call) {
        // The call resolves as soon as the work is requested, so resolve does not say whether the
        // sync later succeeded.
        WorkScheduler.once(getContext());
        call.resolve();
    }

    // Programa UNA alarma local de prueba para dentro de 15 segundos, con el
    // mismo camino que las reales. Usa el nombre "zztest".
    @PluginMethod
    public void testAlarm(PluginCall call) {
        try {
            // The time is wall-clock epoch milliseconds. For example, now = 1,000,000 gives at =
            // 1,015,000, and that value is returned as "when" so the web side can show the
            // expected moment.
            long at = System.currentTimeMillis() + 15000;
            AlarmScheduler.scheduleOne(getContext(), "zztest",
                "Prueba local", "Si son\u00f3, las alarmas funcionan.",
                "none", "", at);
            JSObject out = new JSObject();
            out.put("when", at);
            call.resolve(out);
        } catch (Exception e) { call.reject("testAlarm fallo", e); }
    }
}
