package com.pelmevex.recordatorios;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;

/** Watchdog independiente: se re-arma cada 3 min, mantiene vivo el servicio ntfy y pide un sync. */
public class Watchdog extends BroadcastReceiver {
    static final String ACTION = "com.pelmevex.recordatorios.WATCHDOG";
    static final long EVERY_MS = 3L*60*1000;
    static final long FAST_MS = 3L*60*1000;

    /** ¿Hay un recordatorio en los próximos 30 min (o recién pasado)? Lee el cache de todos los recordatorios. */
    static boolean soon(Context c){
        try {
            // Reads rec_all_cache, not SyncEngine.CACHE_KEY. A missing key, or any error, gives
            // false.
            JSONArray all = new JSONArray(RecApi.prefs(c).getString("rec_all_cache", "[]"));
            long now = System.currentTimeMillis();
            for (int i = 0; i < all.length(); i++) {
                JSONObject o = all.getJSONObject(i);
                if (o.isNull("next_at")) continue;
                long ms = SyncEngine.parseIso(o.optString("next_at", ""));
                // The window runs from 1 minute ago to 30 minutes ahead.
                if (ms > now - 60*1000 && ms <= now + 30*60*1000) return true;
            }
        } catch (Exception ignore) {}
        return false;
    }
    static PendingIntent pi(Context c){
        // Fixed request code and action give the same PendingIntent each time, so every arm
        // replaces the pending alarm instead of stacking another.
        return PendingIntent.getBroadcast(c, 9, new Intent(c, Watchdog.class).setAction(ACTION),
            PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
    }
    static void arm(Context c){
        try {
            android.app.AlarmManager am = (android.app.AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            long when = System.currentTimeMillis() + (soon(c) ? FAST_MS : EVERY_MS);
            // Exact alarms throw SecurityException without the permission. In that case an inexact
            // while-idle alarm is used.
            try { am.setExactAndAllowWhileIdle(android.app.AlarmManager.RTC_WAKEUP, when, pi(c)); }
            catch (SecurityException se) { am.setAndAllowWhileIdle(android.app.AlarmManager.RTC_WAKEUP, when, pi(c)); }
        } catch (Exception ignore) {}
    }
    @Override public void onReceive(Context c, Intent intent) {
        if (intent == null || !ACTION.equals(intent.getAction())) return;
        NtfyService.stamp(c, "st_dog");
        arm(c);      // se re-arma primero: si lo de abajo falla, el latido NO muere
        try { NtfyService.start(c); } catch (Exception ignore) {}
        // Not wrapped, so an exception here propagates, but only after the re-arm.
        WorkScheduler.once(c);
    }
}
