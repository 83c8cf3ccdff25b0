package com.pelmevex.recordatorios;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;

/** Tap "HECHO" del widget nativo: lo quita de la lista local al instante y, si no es recurrente, lo ciega
 *  (firma + TTL 7d). Luego encola el done y sincroniza en segundo plano. */
public class WidgetDoneReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.pelmevex.recordatorios.WIDGET_DONE";
    @Override public void onReceive(Context ctx, Intent intent) {
        if (intent == null || !ACTION.equals(intent.getAction())) return;
        String rid = intent.getStringExtra("rid");
        final String rule = intent.getStringExtra("rule") == null ? "none" : intent.getStringExtra("rule");
        final String atLocal = intent.getStringExtra("at_local") == null ? "" : intent.getStringExtra("at_local");
        if (rid == null || rid.isEmpty()) return;
        // TAP DOBLE: un segundo toque en menos de 30 s se ignora
        try {
            long nowG = System.currentTimeMillis();
            android.content.SharedPreferences g = ctx.getSharedPreferences("rec_guard", Context.MODE_PRIVATE);
            // The guard lives in its own prefs file, keyed per rid. If the guard fails, the tap
            // still goes through.
            if (nowG - g.getLong("done_" + rid, 0) < 30000) return;
            g.edit().putLong("done_" + rid, nowG).apply();
        } catch (Exception ignore) {}
        if (rid.startsWith("evt_")) AlarmScheduler.markEvDone(ctx, rid); // evento confirmado: el siguiente sync no lo re-materializa
        try {
            JSONArray arr = new JSONArray(RecApi.prefs(ctx).getString(SyncEngine.WIDGET_KEY, "[]"));
            JSONArray out = new JSONArray();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                // Other items are kept. The tapped item is removed whatever its rule.
                if (!rid.equals(o.optString("id"))) { out.put(o); continue; }
                if ("none".equals(rule)) {
                    // no recurrente: cegado en rec_ov con la firma actual
                    try {
                        android.content.SharedPreferences cs = ctx.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
                        JSONObject ov = new JSONObject(cs.getString("rec_ov", "{}"));
                        JSONObject entry = new JSONObject();
                        entry.put("ts", System.currentTimeMillis()); entry.put("hide", true);
                        // Must match SyncEngine.sigOf field for field, or filterOverlay will never
                        // hide the item.
                        entry.put("sig", o.optString("status", "active") + "|" + o.optString("next_at", "")
                            + "|" + o.optString("at_local", "") + "|" + o.optString("title", ""));
                        ov.put(rid, entry);
                        cs.edit().putString("rec_ov", ov.toString()).apply();
                    } catch (Exception ign) {}
                }
            }
            RecApi.prefs(ctx).edit().putString(SyncEngine.WIDGET_KEY, out.toString()).apply();
            RecWidgetProvider.refreshAll(ctx);
        } catch (Exception ignore) {}
        // background: done + sync. goAsync extiende la vida del receiver para la red.
        final PendingResult pr = goAsync();
        final Context app = ctx.getApplicationContext();
        new Thread(() -> {
            try {
                final boolean isNone = "none".equals(rule);
                AlarmScheduler.dropSnoozeState(app, rid, isNone);
                RecApi.dropQueuedSnooze(app, rid);
                // recurrentes llevan su regla y hora local en el cuerpo
                String body = (!isNone && !atLocal.isEmpty())
                    ? "{\"rule\":\"" + rule + "\",\"at_local\":\"" + atLocal + "\"}" : null;
                // runOnce flushes the queue before pulling, so this done reaches the server before
                // the list is fetched again.
                RecApi.enqueue(app, "POST", "reminders/" + rid + "/done", body);
                SyncEngine.runOnce(app);
            } finally { pr.finish(); }
        }).start();
    }
}
