package com.pelmevex.recordatorios;

import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.webkit.JavascriptInterface;

import org.json.JSONArray;
import org.json.JSONObject;

/** Estado en almacenamiento nativo (SharedPreferences), expuesto a la WebView. */
public class RecStore {

    private final Context ctx;
    RecStore(Context c) { this.ctx = c; }

    private SharedPreferences sp() {
        // Almacén propio «rec_store», distinto de «CapacitorStorage».
        return ctx.getSharedPreferences("rec_store", Context.MODE_PRIVATE);
    }

    /**
     * Returns "" when nothing has been saved yet.
     */
    @JavascriptInterface
    public String load() { return sp().getString("state", ""); }

    /** Para el tono que esté sonando. */
    @JavascriptInterface
    public void stopRingTone() {
        try {
            MainActivity.stopRingTone();
        } catch (Throwable ignored) {}
    }

    @JavascriptInterface
    public void save(String json, int n) {
        try {
            // Null or oversized input returns silently, so the previous state stays and JS
            // receives no error. n is stored as given, not counted from json.
            if (json == null || json.length() > 900000) return;
            // commit() síncrono: el estado queda escrito antes de volver.
            sp().edit().putString("state", json)
                .putLong("saved_at", System.currentTimeMillis())
                .putInt("n_events", n).commit();
        } catch (Exception ignored) {}
    }

    /** Razones de cierre que cuentan como caída real de la app. */
    static boolean realExitReason(int reason) {
        // Exits the user asked for, or kills for low memory or similar reasons, are not counted.
        return reason == ApplicationExitInfo.REASON_SIGNALED
            || reason == ApplicationExitInfo.REASON_CRASH
            || reason == ApplicationExitInfo.REASON_CRASH_NATIVE
            || reason == ApplicationExitInfo.REASON_ANR
            || reason == ApplicationExitInfo.REASON_INITIALIZATION_FAILURE;
    }

    /** Un cierre es nuevo si vino después del último visto y de la última
        actualización, y su razón es una caída real. */
    static boolean shouldAlertExit(long exitTs, long seen, long updTs, int reason) {
        // The comparisons are strict. With seen=1000 and updTs=900, an exit at 1200 with
        // REASON_CRASH alerts, but an exit at exactly 1000 does not.
        return exitTs > seen && exitTs > updTs && realExitReason(reason);
    }

    /** Cierres recientes aún no vistos (Android 11+), uno por línea. */
    @JavascriptInterface
    public String exitInfo() {
        try {
            // Below API 30 this returns "" and leaves exit_seen untouched.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return "";
            android.app.ActivityManager am = (android.app.ActivityManager)
                ctx.getSystemService(Context.ACTIVITY_SERVICE);
            java.util.List<android.app.ApplicationExitInfo> list =
                am.getHistoricalProcessExitReasons(ctx.getPackageName(), 0, 5);
            SharedPreferences std = sp();
            long seen = std.getLong("exit_seen", 0);
            // Piso temporal: solo cuentan cierres posteriores al último visto y
            // a la última instalación/actualización de la app.
            long updated = 0;
            try {
                android.content.pm.PackageInfo pi = ctx.getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), 0);
                // If the package lookup fails, updated stays 0 and only exit_seen filters.
                updated = pi.lastUpdateTime;
            } catch (Throwable ignored) {}
            StringBuilder sb = new StringBuilder();
            long newest = seen;
            // Las horas se muestran en la zona de Caracas.
            java.text.SimpleDateFormat fmt =
                new java.text.SimpleDateFormat("h:mm:ss a", new java.util.Locale("es", "VE"));
            fmt.setTimeZone(java.util.TimeZone.getTimeZone("America/Caracas"));
            for (android.app.ApplicationExitInfo e : list) {
                long ts = e.getTimestamp();
                if (ts > newest) newest = ts;
                int reason = e.getReason();
                // Every record moves newest forward, even one that is not reported. Storing it
                // before returning means each crash is shown only once.
                if (shouldAlertExit(ts, seen, updated, reason)) {
                    sb.append(fmt.format(new java.util.Date(ts)))
                      .append(" razon=").append(reason)
                      .append(" ").append(e.getDescription() == null ? "" : e.getDescription())
                      .append("\n");
                }
            }
            std.edit().putLong("exit_seen", newest).apply();
            return sb.toString();   // "" = sin cierres nuevos
        } catch (Throwable e) { return ""; }
    }

    /** Diagnóstico con las huellas guardadas en los prefs, sin tocar la red. */
    @JavascriptInterface
    public String diag() {
        try {
            // Reads two stores: g is CapacitorStorage, and reading it also caches the app context
            // for RecApi; s is rec_store. widget_n of -1 means the stored list could not be
            // parsed.
            SharedPreferences g = RecApi.prefs(ctx), s = sp();
            JSONObject o = new JSONObject();
            o.put("armed_at", g.getLong("diag_armed_at", 0));
            o.put("armed_n", g.getInt("diag_armed_n", 0));
            o.put("boot_at", g.getLong("diag_boot_at", 0));
            o.put("boot_n", g.getInt("diag_boot_n", 0));
            o.put("canales", g.getString("diag_ch", ""));
            o.put("fire_at", g.getLong("diag_fire_at", 0));
            o.put("fire_id", g.getString("diag_fire_id", ""));
            o.put("saved_at", s.getLong("saved_at", 0));
            o.put("n_events", s.getInt("n_events", 0));
            try { o.put("widget_n", new JSONArray(
                g.getString("widget_reminders", "[]")).length()); }
            catch (Exception e) { o.put("widget_n", -1); }
            return o.toString();
        } catch (Exception e) { return "{}"; }
    }
}
