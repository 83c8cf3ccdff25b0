package com.pelmevex.recordatorios;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Estado local del motor de avisos: snoozes y "hecho" tocados desde el banner
 * o el widget, caché de eventos, filas del widget y tombstones del servidor.
 * También arma las alarmas (scheduleOne / scheduleAll / rearmAll).
 */
public class AlarmScheduler {
    /**
     * IDS_KEY is not read or written anywhere in this class.
     */
    static final String IDS_KEY = "rec_alarm_ids";
    /**
     * When LIVE_KEY is absent, every id counts as live (see isLive).
     */
    static final String LIVE_KEY = "rec_live_ids"; // ids vivos
    // Mapas de snooze hechos desde el banner sin abrir la app.
    static final String SNZ_KEY = "ev_snz";       // {id:epochMs} snooze eventos
    static final String REM_SNZ = "rem_snz";      // {id:epochMs} snooze recordatorios
    /**
     * Holds at most 600 ids, and the oldest are dropped first (see addSrvDeleted).
     */
    static final String SRVDEL_KEY = "srv_deleted"; // ids marcados borrados (tombstones)
    static final String EV_CACHE = "rec_all_cache";

    public static int notifId(String id) {
        // determinista: el mismo id da siempre el mismo número (1..2e9)
        int h = 0;
        // The int arithmetic overflows and wraps silently, but the result stays deterministic for
        // the same id.
        for (int i = 0; i < id.length(); i++) h = 31 * h + id.charAt(i);
        // The remainder is taken before abs, so abs never sees Integer.MIN_VALUE and the result is
        // 1..2000000000. For example, "a" gives h=97 and returns 98, and an empty id returns 1.
        return Math.abs(h % 2000000000) + 1;
    }

    // ── Constructor del intent de disparo
    static android.content.Intent fireIntent(Context c, String id, String title,
                                             String note, String ruleJson, String at) {
        return fireIntent(c, id, title, note, ruleJson, at, "");
    }
    static android.content.Intent fireIntent(Context c, String id, String title,
                                             String note, String ruleJson, String at,
                                             String nxIso) {
        // dropSnoozeState finds the pending alarm by this component and action, with request code
        // notifId(id). Extras take no part in PendingIntent matching, so the action must stay
        // identical in both places.
        android.content.Intent i = new android.content.Intent(c, AlarmReceiver.class);
        i.setAction("com.pelmevex.recordatorios.ALARM_FIRE");
        i.putExtra("rid", id);
        i.putExtra("title", title);
        // Nulls become defaults so the receiver never reads a null extra. A missing rule becomes
        // "none".
        i.putExtra("note", note == null ? "" : note);
        i.putExtra("rule", ruleJson == null ? "none" : ruleJson);
        i.putExtra("at_local", at == null ? "" : at);
        // nx = próxima ocurrencia (ISO), viaja en el intent
        i.putExtra("nx", nxIso == null ? "" : nxIso);
        return i;
    }

    /** Snooze local instantáneo (desde el banner): el caché lleva este id al
     *  nuevo momento y el instante queda guardado en ambos mapas de snooze. */
    static synchronized void noteSnooze(Context c, String id, long untilMs,
                                        String title) {
        try {
            org.json.JSONArray cache = new org.json.JSONArray(
                RecApi.prefs(c).getString(EV_CACHE, "[]"));
            org.json.JSONArray n2 = new org.json.JSONArray();
            for (int i = 0; i < cache.length(); i++) {
                org.json.JSONObject o = cache.getJSONObject(i);
                // Every cached entry with this id is dropped, duplicates included, and then one
                // fresh entry is appended at the end.
                if (!id.equals(o.optString("id"))) n2.put(o);
            }
            // The replacement keeps only id and title. The old note, kind and rule are reset to
            // "", "personal" and "none".
            org.json.JSONObject ev = new org.json.JSONObject();
            ev.put("id", id); ev.put("title", title == null ? "" : title);
            ev.put("note", ""); ev.put("kind", "personal");
            ev.put("rule", "none"); ev.put("status", "active");
            ev.put("next_at", SyncEngine.isoOf(untilMs)); ev.put("at_local", "");
            n2.put(ev);
            // commit writes synchronously. The device-protected mirror below uses apply and can
            // lag behind. That mirror is readable before the user unlocks the device.
            RecApi.prefs(c).edit().putString(EV_CACHE, n2.toString()).commit();
            // espejo en el almacenamiento device-protected
            c.createDeviceProtectedStorageContext()
                .getSharedPreferences("rec_dp", Context.MODE_PRIVATE)
                .edit().putString(EV_CACHE, n2.toString()).apply();
        } catch (Exception ignored) {}
        // Each map has its own try, so a corrupt cache or map does not stop the others from being
        // written.
        try {
            org.json.JSONObject m = new org.json.JSONObject(
                RecApi.prefs(c).getString(SNZ_KEY, "{}"));
            m.put(id, untilMs);
            RecApi.prefs(c).edit().putString(SNZ_KEY, m.toString()).commit();
        } catch (Exception ignored) {}
        try {
            org.json.JSONObject m = new org.json.JSONObject(
                RecApi.prefs(c).getString(REM_SNZ, "{}"));
            m.put(id, untilMs);
            RecApi.prefs(c).edit().putString(REM_SNZ, m.toString()).commit();
        } catch (Exception ignored) {}
    }

    /** Borra todo el estado local de snooze de ese id (ambos mapas y la
     *  acción nativa "snooze" encolada) y, si se pide, cancela su alarma. */
    static synchronized void dropSnoozeState(Context c, String id, boolean cancelAlarm) {
        // 1) snooze en ambos mapas (ev_snz / rem_snz)
        try {
            org.json.JSONObject m = new org.json.JSONObject(
                RecApi.prefs(c).getString(SNZ_KEY, "{}"));
            // Writes back only when the id was present.
            if (m.has(id)) {
                m.remove(id);
                RecApi.prefs(c).edit().putString(SNZ_KEY, m.toString()).commit();
            }
        } catch (Exception ignored) {}
        try {
            org.json.JSONObject m = new org.json.JSONObject(
                RecApi.prefs(c).getString(REM_SNZ, "{}"));
            if (m.has(id)) {
                m.remove(id);
                RecApi.prefs(c).edit().putString(REM_SNZ, m.toString()).commit();
            }
        } catch (Exception ignored) {}
        // 2) acción nativa "snooze" encolada del mismo id; las demás acciones
        // se conservan.
        try {
            android.content.SharedPreferences cs = c.getSharedPreferences(
                "CapacitorStorage", Context.MODE_PRIVATE);
            org.json.JSONArray a = new org.json.JSONArray(
                cs.getString("rec_nat_act", "[]"));
            org.json.JSONArray keep = new org.json.JSONArray();
            for (int i = 0; i < a.length(); i++) {
                org.json.JSONObject o = a.getJSONObject(i);
                // An entry is dropped only when both rid matches and act is "snooze".
                if (!id.equals(o.optString("rid"))
                        || !"snooze".equals(o.optString("act"))) keep.put(o);
            }
            // Rewrites the list only if something was removed.
            if (keep.length() != a.length()) {
                cs.edit().putString("rec_nat_act", keep.toString()).commit();
            }
        } catch (Exception ignored) {}
        // 3) cancelar la alarma pendiente de ese id, si existe
        if (cancelAlarm) {
            try {
                android.app.AlarmManager am = (android.app.AlarmManager)
                    c.getSystemService(Context.ALARM_SERVICE);
                // With FLAG_NO_CREATE this returns null when no matching alarm exists, so the
                // lookup never arms anything.
                android.app.PendingIntent pi = android.app.PendingIntent.getBroadcast(c,
                    notifId(id),
                    new android.content.Intent(c, AlarmReceiver.class)
                        .setAction("com.pelmevex.recordatorios.ALARM_FIRE"),
                    android.app.PendingIntent.FLAG_NO_CREATE
                        | android.app.PendingIntent.FLAG_IMMUTABLE);
                // Cancelling the PendingIntent as well makes later FLAG_NO_CREATE lookups for this
                // id return null.
                if (pi != null) { am.cancel(pi); pi.cancel(); }
            } catch (Exception ignored) {}
        }
    }

    /** Completar/omitir del WIDGET: la fila sale de la lista al instante; si es
     *  un único (rule "none") queda además oculto en el overlay local rec_ov
     *  con su firma (status|next_at|at_local|title). */
    static synchronized void widgetDone(Context c, String id, String rule) {
        try {
            org.json.JSONArray list = new org.json.JSONArray(
                RecApi.prefs(c).getString("widget_reminders", "[]"));
            org.json.JSONArray keep = new org.json.JSONArray();
            for (int i = 0; i < list.length(); i++) {
                org.json.JSONObject o = list.getJSONObject(i);
                // All rows with this id leave the list. A null rule adds no overlay mark.
                if (!id.equals(o.optString("id"))) {
                    keep.put(o);
                } else if ("none".equals(rule)) {
                    try {
                        SharedPreferences cs = c.getSharedPreferences(
                            "CapacitorStorage", Context.MODE_PRIVATE);
                        org.json.JSONObject ov = new org.json.JSONObject(
                            cs.getString("rec_ov", "{}"));
                        org.json.JSONObject mark = new org.json.JSONObject();
                        mark.put("ts", System.currentTimeMillis());
                        mark.put("hide", true);
                        // The signature comes from the row being removed, using "active" and empty
                        // strings for missing fields.
                        mark.put("sig", o.optString("status", "active") + "|"
                            + o.optString("next_at", "") + "|"
                            + o.optString("at_local", "") + "|"
                            + o.optString("title", ""));
                        ov.put(id, mark);
                        cs.edit().putString("rec_ov", ov.toString()).apply();
                    } catch (Exception ignored) {}
                }
            }
            // The list is rewritten and the widget refreshed even when no row matched.
            RecApi.prefs(c).edit().putString("widget_reminders", keep.toString()).commit();
            RecWidgetProvider.refreshAll(c);
        } catch (Exception ignored) {}
    }

    /** Snooze de recordatorio del WIDGET: actualiza la fila en
     *  widget_reminders (y, si no estaba, la AÑADE) con el nuevo momento,
     *  reordena por next_at y refresca. */
    static synchronized void widgetSnooze(Context c, String id, String title, long untilMs) {
        try {
            org.json.JSONArray list = new org.json.JSONArray(
                RecApi.prefs(c).getString("widget_reminders", "[]"));
            // The time is shown in the America/Caracas zone, not the device zone.
            SimpleDateFormat fmt = new SimpleDateFormat("h:mm a", new Locale("es", "VE"));
            fmt.setTimeZone(TimeZone.getTimeZone("America/Caracas"));
            boolean found = false;
            for (int i = 0; i < list.length(); i++) {
                org.json.JSONObject o = list.getJSONObject(i);
                // Every row with this id is updated in place, and none is removed.
                if (id.equals(o.optString("id"))) {
                    o.put("when", fmt.format(new Date(untilMs)));
                    o.put("next_at", SyncEngine.isoOf(untilMs));
                    o.put("status", "active");
                    found = true;
                }
            }
            if (!found) {
                // A row created here is always a reminder ("rem") with rule "none".
                org.json.JSONObject row = new org.json.JSONObject();
                row.put("emoji", "\ud83d\udd14");
                row.put("title", title == null ? "" : title);
                row.put("when", fmt.format(new Date(untilMs)));
                row.put("color", "#4da3ff");
                row.put("kind", "personal");
                row.put("tipo", "rem");
                row.put("id", id);
                row.put("rule", "none");
                row.put("at_local", "");
                row.put("next_at", SyncEngine.isoOf(untilMs));
                row.put("status", "active");
                list.put(row);
            }
            // JSONArray cannot be sorted directly, so the rows are copied into a list.
            ArrayList<org.json.JSONObject> rows = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) rows.add(list.getJSONObject(i));
            // sin next_at ("~") van al final
            Collections.sort(rows, (a, b) ->
                a.optString("next_at", "~").compareTo(b.optString("next_at", "~")));
            org.json.JSONArray out = new org.json.JSONArray();
            for (org.json.JSONObject o : rows) out.put(o);
            RecApi.prefs(c).edit().putString("widget_reminders", out.toString()).commit();
            RecWidgetProvider.refreshAll(c);
        } catch (Exception ignored) {}
    }

    /** Marca un evento (evt_*) como hecho: clave local con TTL 7 días
     *  (ver isEvDone). */
    static void markEvDone(Context c, String id) {
        try {
            // Only ids starting with "evt_" are recorded. A null id is ignored.
            if (id != null && id.startsWith("evt_"))
                RecApi.prefs(c).edit()
                    .putLong("evdone_" + id, System.currentTimeMillis()).apply();
        } catch (Exception ignored) {}
    }

    static boolean isEvDone(Context c, String id) {
        try {
            long ts = RecApi.prefs(c).getLong("evdone_" + id, 0);
            // The window is 7 * 86400000 = 604800000 ms. A stamp in the future (clock set back)
            // gives a negative difference and still counts as done. A missing key reads 0, which
            // means not done.
            return ts > 0 && (System.currentTimeMillis() - ts) < 7 * 86400000L;
        } catch (Exception e) { return false; }
    }

    /** Snooze de EVENTO: mueve el id en rec_all_cache y en el widget al nuevo
     *  momento (o lo añade si no estaba) y lo anota en ev_snz. untilMs=0 →
     *  anular: se quita del caché, del widget y del mapa. */
    static synchronized void evSnooze(Context c, String id, String title, String note,
                                      long untilMs) {
        try {
            org.json.JSONArray cache = new org.json.JSONArray(
                RecApi.prefs(c).getString(EV_CACHE, "[]"));
            org.json.JSONArray n2 = new org.json.JSONArray();
            boolean had = false;
            for (int i = 0; i < cache.length(); i++) {
                org.json.JSONObject o = cache.getJSONObject(i);
                // All entries with this id are updated, or all are dropped when untilMs is not
                // positive. A negative untilMs acts like 0.
                if (id.equals(o.optString("id"))) {
                    had = true;
                    if (untilMs > 0) {
                        o.put("next_at", SyncEngine.isoOf(untilMs));
                        o.put("status", "active");
                        n2.put(o);
                    }
                    // untilMs==0 → se quita del caché
                } else n2.put(o);
            }
            // A new entry is added only when the id was absent and there is a time to move it to.
            if (!had && untilMs > 0) {
                org.json.JSONObject ev = new org.json.JSONObject();
                ev.put("id", id); ev.put("title", title == null ? "" : title);
                ev.put("note", note == null ? "" : note);
                ev.put("kind", "eventos"); ev.put("rule", "none");
                ev.put("status", "active"); ev.put("next_at", SyncEngine.isoOf(untilMs));
                ev.put("at_local", "");
                n2.put(ev);
            }
            // If the cache cannot be parsed, the outer catch also skips the widget and ev_snz
            // updates.
            RecApi.prefs(c).edit().putString(EV_CACHE, n2.toString()).apply();
            // … y en el WIDGET: se quita la fila y, con nuevo momento, se
            // vuelve a añadir como "Aplazado …", reordenada por next_at.
            try {
                // The widget step has its own try, so a failure here still lets ev_snz be updated.
                org.json.JSONArray wl = new org.json.JSONArray(
                    RecApi.prefs(c).getString("widget_reminders", "[]"));
                org.json.JSONArray rest = new org.json.JSONArray();
                for (int i = 0; i < wl.length(); i++) {
                    org.json.JSONObject o = wl.getJSONObject(i);
                    if (id.equals(o.optString("id"))) {
                        // A null title is taken from the widget row. If several rows match, the
                        // last one wins.
                        if (title == null) title = o.optString("title");
                    } else rest.put(o);
                }
                if (untilMs > 0) {
                    SimpleDateFormat fmt = new SimpleDateFormat("EEE d MMM h:mm a",
                        new Locale("es", "VE"));
                    fmt.setTimeZone(TimeZone.getTimeZone("America/Caracas"));
                    org.json.JSONObject row = new org.json.JSONObject();
                    row.put("emoji", "\ud83c\udf89");
                    row.put("title", title == null ? "" : title);
                    row.put("when", "Aplazado " + fmt.format(new Date(untilMs)));
                    row.put("color", "#4cd964");
                    row.put("kind", "eventos");
                    row.put("tipo", "ev");
                    row.put("id", id);
                    row.put("rule", "none");
                    row.put("at_local", "");
                    row.put("next_at", SyncEngine.isoOf(untilMs));
                    row.put("status", "active");
                    ArrayList<org.json.JSONObject> rows = new ArrayList<>();
                    for (int i = 0; i < rest.length(); i++) rows.add(rest.getJSONObject(i));
                    rows.add(row);
                    Collections.sort(rows, (a, b) ->
                        a.optString("next_at", "~").compareTo(b.optString("next_at", "~")));
                    rest = new org.json.JSONArray();
                    for (org.json.JSONObject o : rows) rest.put(o);
                }
                RecApi.prefs(c).edit().putString("widget_reminders", rest.toString()).commit();
                RecWidgetProvider.refreshAll(c);
            } catch (Exception ignored) {}
            org.json.JSONObject m = new org.json.JSONObject(
                RecApi.prefs(c).getString(SNZ_KEY, "{}"));
            // A non-positive untilMs removes the id from ev_snz.
            if (untilMs > 0) m.put(id, untilMs); else m.remove(id);
            RecApi.prefs(c).edit().putString(SNZ_KEY, m.toString()).apply();
        } catch (Exception ignored) {}
    }

    /** Snoozes locales pendientes ({id:ms}) y su vaciado. */
    static synchronized String takeSnoozes(Context c) {
        // This method shares the class lock with the other ev_snz writers, so no snooze can land
        // between the read and the removal. Returns "{}" when nothing is pending.
        String s = RecApi.prefs(c).getString(SNZ_KEY, "{}");
        RecApi.prefs(c).edit().remove(SNZ_KEY).apply();
        return s;
    }

    /** Devuelve base más los eventos locales (evt_*) que no están en base, no
     *  están borrados en el servidor y cuyo next_at aún es futuro. */
    static synchronized org.json.JSONArray withEv(Context c,
                                                  org.json.JSONArray base) {
        try {
            // Fuente: widget_ev_store si existe y empieza por "[";
            // si no, rec_all_cache.
            SharedPreferences p = RecApi.prefs(c);
            String storeRaw = p.getString("widget_ev_store", null);
            org.json.JSONArray store = new org.json.JSONArray(storeRaw != null && storeRaw.startsWith("[")
                ? storeRaw : p.getString(EV_CACHE, "[]"));
            java.util.HashSet<String> have = new java.util.HashSet<>();
            for (int i = 0; i < base.length(); i++) have.add(base.getJSONObject(i).optString("id"));
            org.json.JSONArray out = new org.json.JSONArray();
            // Base entries are copied with no filter, tombstoned ids included.
            for (int i = 0; i < base.length(); i++) out.put(base.get(i)); // primero todo lo de base
            long nowMs = System.currentTimeMillis();
            for (int i = 0; i < store.length(); i++) {
                org.json.JSONObject o = store.getJSONObject(i);
                String id = o.optString("id");
                // Only "evt_" ids that are not already in base are added.
                if (!id.startsWith("evt_") || have.contains(id)) continue;
                if (srvDeleted(c).contains(id)) continue; // borrado en el servidor
                // ya pasado o next_at ilegible → no se añade
                try {
                    // The check is strict, so a next_at equal to now is dropped.
                    if (SyncEngine.parseIso(o.optString("next_at")) <= nowMs)
                        continue;
                } catch (Exception e) { continue; }
                out.put(o);
            }
            return out;
        } catch (Exception e) { return base; }
    }

    /** Registra ids que el SERVIDOR reporta borrados (objetos con "id" o
     *  cadenas sueltas). */
    static synchronized void addSrvDeleted(Context c, org.json.JSONArray ids) {
        try {
            if (ids == null || ids.length() == 0) return;
            // Insertion order is kept. An id already present stays in its old position, so
            // reporting it again does not protect it from the cap.
            java.util.LinkedHashSet<String> set = new java.util.LinkedHashSet<>();
            org.json.JSONArray prev = new org.json.JSONArray(
                RecApi.prefs(c).getString(SRVDEL_KEY, "[]"));
            for (int i = 0; i < prev.length(); i++) set.add(prev.optString(i));
            for (int i = 0; i < ids.length(); i++) {
                org.json.JSONObject o = ids.optJSONObject(i);
                // A plain string element yields no object, so the element itself is read as the
                // id. Empty ids are skipped.
                String id = o != null ? o.optString("id", "") : ids.optString(i, "");
                if (!id.isEmpty()) set.add(id);
            }
            // tope de 600: los más viejos caen
            org.json.JSONArray out = new org.json.JSONArray();
            // For example, 650 ids give skip = 50, so the 50 oldest are dropped.
            int skip = Math.max(0, set.size() - 600), n = 0;
            for (String id : set) { if (n++ >= skip) out.put(id); }
            RecApi.prefs(c).edit().putString(SRVDEL_KEY, out.toString()).commit();
        } catch (Exception ignored) {}
    }

    /** Ids que el servidor marcó borrados. */
    static java.util.HashSet<String> srvDeleted(Context c) {
        java.util.HashSet<String> set = new java.util.HashSet<>();
        try {
            org.json.JSONArray prev = new org.json.JSONArray(
                RecApi.prefs(c).getString(SRVDEL_KEY, "[]"));
            // A corrupt stored value yields an empty set, so nothing counts as deleted.
            for (int i = 0; i < prev.length(); i++) set.add(prev.optString(i));
        } catch (Exception ignored) {}
        return set;
    }

    /** Quita del caché los registros que el SERVIDOR marcó borrados. */
    static org.json.JSONArray dropDeleted(Context c, org.json.JSONArray cache) {
        try {
            java.util.HashSet<String> gone = srvDeleted(c);
            // With no tombstones, or on error, the same array instance is returned.
            if (gone.isEmpty()) return cache;
            org.json.JSONArray out = new org.json.JSONArray();
            for (int i = 0; i < cache.length(); i++) {
                org.json.JSONObject o = cache.getJSONObject(i);
                if (!gone.contains(o.optString("id"))) out.put(o);
            }
            return out;
        } catch (Exception e) { return cache; }
    }

    /** ¿Sigue vivo el id? Sí si empieza por "zz", si no hay lista de vivos,
     *  si está en ella o si tiene un snooze local en ev_snz. Ante error, sí. */
    static boolean isLive(Context c, String rid) {
        try {
            // A null rid throws, and the catch returns true.
            if (rid.startsWith("zz")) return true;
            // Only LIVE_KEY and ev_snz decide this; rem_snz is never consulted.
            String s = RecApi.prefs(c).getString(LIVE_KEY, null);
            if (s == null) return true;
            org.json.JSONArray a = new org.json.JSONArray(s);
            for (int i = 0; i < a.length(); i++)
                if (rid.equals(a.optString(i))) return true;
            // pospuesto localmente: vive en el mapa de snooze
            return new org.json.JSONObject(RecApi.prefs(c).getString(SNZ_KEY, "{}")).has(rid);
        } catch (Exception e) { return true; }
    }

    /** Re-arma lo guardado en rec_all_cache; si el almacén normal no se puede leer
     *  (arranque aún bloqueado), desde el espejo device-protected "rec_dp". */
    public static void rearmAll(Context c) {
        String raw;
        try {
            raw = RecApi.prefs(c).getString(EV_CACHE, "[]");
        } catch (Exception e) {
            raw = c.createDeviceProtectedStorageContext()
                .getSharedPreferences("rec_dp", Context.MODE_PRIVATE).getString(EV_CACHE, "[]");
        }
        try { scheduleAll(c, new org.json.JSONArray(raw), false); } catch (Exception ignored) {}
    }

    public static void scheduleAll(Context c, org.json.JSONArray reminders) {
        scheduleAll(c, reminders, true);
    }

    /** Arma cada aviso activo con next_at futuro (una serie vencida o ya disparada, en su
     *  próxima vuelta), salvo eventos hechos y borrados del servidor, y guarda el fin de cada
     *  evento armado (evend_). Con authoritative la lista de vivos es la de ahora (isLive
     *  descarta al disparar los que salieron); si no, se suman. La lista queda en
     *  rec_all_cache y en su espejo "rec_dp". */
    public static void scheduleAll(Context c, org.json.JSONArray reminders,
                                   boolean authoritative) {
        long now = System.currentTimeMillis();
        java.util.HashSet<String> gone = srvDeleted(c);
        java.util.LinkedHashSet<String> armed = new java.util.LinkedHashSet<>();
        java.util.HashMap<String, Long> ends = new java.util.HashMap<>();
        for (int i = 0; i < reminders.length(); i++) {
            org.json.JSONObject o = reminders.optJSONObject(i);
            if (o == null) continue;
            String id = o.optString("id", "");
            if (id.isEmpty() || gone.contains(id) || isEvDone(c, id)) continue;
            String status = o.optString("status"), rule = o.optString("rule", "none");
            String at = o.optString("at_local", "");
            boolean serie = !"none".equals(rule) && !at.isEmpty();
            if (!"active".equals(status) && !("fired".equals(status) && serie)) continue;
            long when;
            try { when = SyncEngine.parseIso(o.optString("next_at")); } catch (Exception e) { when = 0; }
            if (when <= now && serie) {
                Long nx = NextOccurrence.next(at, rule, now);
                if (nx != null) when = nx;
            }
            if (when <= now) continue;
            scheduleOne(c, id, o.optString("title", ""), o.optString("note", ""), rule, at, when);
            armed.add(id);
            if (!id.startsWith("evt_")) continue;
            try { ends.put(id, SyncEngine.parseIso(o.optString("end_at"))); } catch (Exception e) { ends.put(id, 0L); }
        }
        String all = reminders.toString();
        try {
            SharedPreferences p = RecApi.prefs(c);
            java.util.LinkedHashSet<String> live = new java.util.LinkedHashSet<>();
            if (!authoritative) {
                org.json.JSONArray prev = new org.json.JSONArray(p.getString(LIVE_KEY, "[]"));
                for (int i = 0; i < prev.length(); i++) live.add(prev.optString(i));
            }
            live.addAll(armed);
            SharedPreferences.Editor ed = p.edit();
            for (java.util.Map.Entry<String, Long> en : ends.entrySet()) {
                if (en.getValue() > 0) ed.putLong("evend_" + en.getKey(), en.getValue());
                else ed.remove("evend_" + en.getKey());
            }
            ed.putString(LIVE_KEY, new org.json.JSONArray(live).toString())
                .putString(EV_CACHE, all)
                .putLong("diag_armed_at", now).putInt("diag_armed_n", armed.size()).commit();
        } catch (Exception ignored) {}
        try {
            c.createDeviceProtectedStorageContext()
                .getSharedPreferences("rec_dp", Context.MODE_PRIVATE)
                .edit().putString(EV_CACHE, all).apply();
        } catch (Exception ignored) {}
    }

    /** Alarma exacta (inexacta si el sistema no las permite) con el intent de disparo;
     *  una serie lleva en nx su vuelta siguiente. */
    public static void scheduleOne(Context c, String id, String title, String note,
                                   String ruleJson, String at, long whenMs) {
        try {
            Long nx = at == null || at.isEmpty() ? null : NextOccurrence.next(at, ruleJson, whenMs);
            android.app.PendingIntent pi = android.app.PendingIntent.getBroadcast(c, notifId(id),
                fireIntent(c, id, title, note, ruleJson, at, nx == null ? "" : SyncEngine.isoOf(nx)),
                android.app.PendingIntent.FLAG_UPDATE_CURRENT
                    | android.app.PendingIntent.FLAG_IMMUTABLE);
            android.app.AlarmManager am = (android.app.AlarmManager)
                c.getSystemService(Context.ALARM_SERVICE);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(android.app.AlarmManager.RTC_WAKEUP, whenMs, pi);
            } else {
                am.setExactAndAllowWhileIdle(android.app.AlarmManager.RTC_WAKEUP, whenMs, pi);
            }
        } catch (Exception ignored) {}
    }
}
