/*
 * Pulls reminders and events from the server, filters and merges them, then pushes the result to
 * the widget, the day icon and local alarms. runOnce drives the cycle: it flushes the pending
 * queue, fetches reminders, drops server and local deletions, hides locally overlaid items, caches
 * the array under CACHE_KEY, merges events through mergeClearEvents and hands the result to
 * applyLocal. applyLocal feeds writeWidget, which picks today's items by Caracas date and stores
 * up to five under WIDGET_KEY with a count of the rest. State is shared through SharedPreferences:
 * RecApi.prefs holds the cache, widget data and per-event fired markers, and "CapacitorStorage"
 * holds tombstones and the hide overlay.
 */
package com.pelmevex.recordatorios;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sincronización nativa con el servidor y pintado del widget, iconos y alarmas locales.
 */
public class SyncEngine {
  static final String CACHE_KEY = "rec_server_cache";
  static final String WIDGET_KEY = "widget_reminders";

  /** Registra qué origen disparó el ciclo (para diagnóstico) y sincroniza. */
  public static boolean runOnce(Context c, String origen) {
    // The origin tag and current epoch millis are stored before delegating; a failure writing the
    // tag is swallowed so the sync still runs.
    try { RecApi.prefs(c).edit().putString("diag_sync_origin", origen + " " + System.currentTimeMillis()).apply(); } catch (Exception ignore) {}
    return runOnce(c);
  }

  /**
   * Synchronized on the class so two triggers cannot interleave the fetch, cache write and alarm
   * scheduling. Returns true only when the chain completes; an exception before the cache write
   * stamps "st_fail" and leaves the previous cache untouched.
   */
  public static synchronized boolean runOnce(Context c) {
    try {
      // Si la cola pendiente no se pudo enviar, no se sincroniza: se conserva el último estado.
      if (!RecApi.flushQueue(c)) {
        NtfyService.stamp(c, "st_fail");
        return false;
      }
      String res = RecApi.request("GET", "reminders", null);
      JSONObject o = new JSONObject(res);
      // Server deletions are recorded first so dropDeleted on the next line can already exclude
      // them from this same response.
      AlarmScheduler.addSrvDeleted(c, o.optJSONArray("deleted"));
      JSONArray arr = AlarmScheduler.dropDeleted(c, o.getJSONArray("reminders"));
      arr = filterTombs(c, arr);
      arr = filterOverlay(c, arr);
      // The cache holds the filtered reminders before events are merged, so event entries are not
      // cached by this method.
      RecApi.prefs(c).edit().putString(CACHE_KEY, arr.toString()).apply();
      applyLocal(c, mergeClearEvents(c, arr));
      NtfyService.stamp(c, "st_sync");
      return true;
    } catch (Exception e) {
      NtfyService.stamp(c, "st_fail");
      return false;
    }
  }

  /**
   * Fusiona los eventos del servidor con los recordatorios: un aviso activo por cada
   * evento pendiente y, mientras un evento está en curso, una entrada "fired" hasta su fin.
   */
  static JSONArray mergeClearEvents(Context c, JSONArray arr) {
    try {
      // Any failure here (request or JSON) falls back to the reminders array as given, so events
      // are simply absent for this cycle.
      JSONObject ro = new JSONObject(RecApi.request("GET", "events", null));
      JSONArray evs = ro.getJSONArray("events");
      // Titles are substituted before the skip checks below, so an encrypted event with a stored
      // title has its note emptied and passes the enc1/ver1 check.
      aplicarTitulos(c, evs);
      AlarmScheduler.addSrvDeleted(c, ro.optJSONArray("deleted"));
      // Ids already present among reminders; an event with the same id is skipped so it is not
      // shown twice.
      java.util.HashSet<String> have = new java.util.HashSet<>();
      for (int i = 0; i < arr.length(); i++) have.add(arr.getJSONObject(i).optString("id"));
      JSONArray out = new JSONArray();
      for (int i = 0; i < arr.length(); i++) out.put(arr.get(i));
      // Event date and time are wall-clock Caracas time; output timestamps are UTC ISO strings,
      // the form parseIso reads back.
      java.text.SimpleDateFormat lf = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm", java.util.Locale.US);
      lf.setTimeZone(java.util.TimeZone.getTimeZone("America/Caracas"));
      java.text.SimpleDateFormat iso = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.000'Z'", java.util.Locale.US);
      iso.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
      long now = System.currentTimeMillis();
      for (int i = 0; i < evs.length(); i++) {
        JSONObject e = evs.getJSONObject(i);
        String id = e.optString("id");
        String note = e.isNull("note") ? "" : e.optString("note", "");
        if (!id.startsWith("evt_") || "evt_lock".equals(id)) continue; // sentinela + no-evento
        if (have.contains(id)) continue;                // ya hay recordatorio (no duplicar)
        if (note.startsWith("enc1:") || note.startsWith("ver1:")) continue;
        if (e.optBoolean("done", false)) continue;
        if (AlarmScheduler.isEvDone(c, id)) continue;              // completado en teléfono
        String date = e.optString("date", "");
        String tm = (!e.isNull("time") && !e.optString("time", "").isEmpty()) ? e.optString("time") : "09:00";
        if (date.isEmpty()) continue;
        java.util.Date st;
        try { st = lf.parse(date + "T" + tm); } catch (Exception ex) { continue; }
        long startMs = st.getTime();
        long alertMin = e.isNull("alertMin") ? 0 : e.optLong("alertMin", 0);
        // Alert moment is the start minus the lead time. Example: start 10:00, alertMin 15, so at
        // is 09:45.
        long at = startMs - alertMin * 60000L;
        long snooze = e.isNull("snoozeUntil") ? 0 : e.optLong("snoozeUntil", 0);
        // An active snooze replaces the alert moment and also bypasses the in-progress branch,
        // even if the event has already started.
        if (snooze > now) at = snooze;                  // posposición activa
        else if (startMs <= now) {
          // en curso: se muestra como disparado hasta que termine
          long dm = e.isNull("dur") ? 60 : Math.max(1, e.optLong("dur", 60));
          // Duration defaults to 60 minutes and is at least 1. Example: start 10:00, dur 90, now
          // 10:30; 10:30 is before 11:30, so a fired entry is emitted, and from 11:30 on nothing
          // is emitted.
          if (now < startMs + dm * 60000L) {
            JSONObject r = new JSONObject();
            r.put("id", id);
            r.put("title", e.optString("title", "Evento"));
            r.put("kind", e.isNull("kind") ? "eventos" : e.optString("kind", "eventos"));
            r.put("rule", "none");
            r.put("status", "fired");
            r.put("next_at", iso.format(new java.util.Date(startMs)));
            r.put("at_local", date + "T" + tm);
            r.put("note", "");
            r.put("__event", true);
            // __ip marks the entry as in progress, which is what lets writeWidget show a fired
            // event.
            r.put("__ip", true);
            r.put("end_at", iso.format(new java.util.Date(startMs + dm * 60000L)));
            r.put("dur", e.isNull("dur") ? 60 : Math.max(1, e.optLong("dur", 60)));
            out.put(r);
          }
          // Without an active snooze, a started event never reaches the active entry below,
          // whether or not it is still running.
          continue;
        } else if (at <= now) {
          // un aviso por (evento, momento del aviso): posponer o cambiar el aviso lo re-avisa
          String ak = "evc_fired_" + id + "_" + at;
          if (RecApi.prefs(c).getBoolean(ak, false)) continue;
          // Also skipped when fired_ plus the id holds a time no earlier than one minute before
          // at. Example: at 09:45:00, fired at 09:44:30, which is at least 09:44:00, so it is
          // skipped.
          if (RecApi.prefs(c).getLong("fired_" + id, 0) >= at - 60000L) continue;
          // The marker is written before the entry is added, so later cycles skip this alert
          // moment regardless of what happens afterwards.
          RecApi.prefs(c).edit().putBoolean(ak, true).apply();
          // An overdue alert is moved three seconds ahead so the alarm fires promptly rather than
          // at a past time.
          at = now + 3000L;
        }
        JSONObject r = new JSONObject();
        r.put("id", id);
        r.put("title", e.optString("title", "Evento"));
        r.put("kind", e.isNull("kind") ? "eventos" : e.optString("kind", "eventos"));
        r.put("rule", "none");
        r.put("status", "active");
        r.put("next_at", iso.format(new java.util.Date(at)));
        r.put("at_local", date + "T" + tm);
        r.put("note", (note.isEmpty() ? "" : note + " · ") + "Empieza a las " + tm);
        r.put("__event", true);
        long dur = e.isNull("dur") ? 60 : Math.max(1, e.optLong("dur", 60));
        r.put("dur", dur);
        // With an active snooze no end_at is written, so the widget shows no end for that entry.
        if (snooze <= now) r.put("end_at", iso.format(new java.util.Date(startMs + dur * 60000L)));
        out.put(r);
      }
      return out;
    } catch (Exception e) { return arr; }
  }

  /** Filtra el caché con las tumbas locales (no revive borrados). */
  static JSONArray filterTombs(Context c, JSONArray arr) {
    try {
      // Tombstones map a reminder id to its deletion time in millis.
      String t = c.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).getString("rec_tomb", null);
      if (t == null) return arr;
      JSONObject tomb = new JSONObject(t);
      long now = System.currentTimeMillis();
      JSONArray out = new JSONArray();
      for (int i = 0; i < arr.length(); i++) {
        JSONObject it = arr.getJSONObject(i);
        long ts = tomb.optLong(it.optString("id"), 0);
        // A tombstone hides the item for 30 days; a missing or zero stamp, or an older one, lets
        // it through.
        if (ts > 0 && now - ts < 30L * 24 * 3600 * 1000) continue;
        out.put(it);
      }
      return out;
    } catch (Exception e) { return arr; }
  }

  /** Firma compacta (status|next_at|at_local|title). */
  static String sigOf(JSONObject it) {
    // Used by filterOverlay: a change to status, time or title alters the signature, so a hidden
    // item reappears once the server changes it.
    return it.optString("status") + "|" + it.optString("next_at", "") + "|"
      + it.optString("at_local", "") + "|" + it.optString("title", "");
  }

  /** Oculta lo que la overlay local marca como oculto (misma firma, menos de 7 días). */
  static JSONArray filterOverlay(Context c, JSONArray arr) {
    try {
      String t = c.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).getString("rec_ov", null);
      if (t == null) return arr;
      JSONObject ov = new JSONObject(t);
      long now = System.currentTimeMillis();
      JSONArray out = new JSONArray();
      for (int i = 0; i < arr.length(); i++) {
        JSONObject it = arr.getJSONObject(i);
        JSONObject e = ov.optJSONObject(it.optString("id"));
        // All three conditions must hold; a missing ts reads as 0, the age check fails and the
        // item is kept.
        if (e != null && e.optBoolean("hide", false)
            && sigOf(it).equals(e.optString("sig"))
            && now - e.optLong("ts", 0) < 7L * 24 * 3600 * 1000) continue;
        out.put(it);
      }
      return out;
    } catch (Exception e) { return arr; }
  }

  static String isoOf(long ms) {
    java.text.SimpleDateFormat f = new java.text.SimpleDateFormat(
      "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US);
    f.setTimeZone(java.util.TimeZone.getTimeZone("UTC")); return f.format(new java.util.Date(ms));
  }

  /**
   * Aplica el array ya resuelto al widget, iconos y alarmas locales, sin tocar la red.
   */
  public static void applyLocal(Context c, JSONArray arr) {
    // Both consumers receive the array after withEv. Widget, refresh, nudge and icon share one
    // try, so a writeWidget failure skips the rest of them, while alarm scheduling in its own try
    // still runs.
    arr = AlarmScheduler.withEv(c, arr);
    try { writeWidget(c, arr); RecWidgetProvider.refreshAll(c); MainActivity.nudgeWeb(); IconoDia.sync(c); } catch (Exception ignore) {}
    try { AlarmScheduler.scheduleAll(c, arr); } catch (Exception ignore) {}
  }

  /**
   * Maps kind to emoji and hex colour; writeWidget falls back to the "personal" entry for unknown
   * kinds.
   */
  static final Map<String, String[]> KIND_UI = new HashMap<String, String[]>() {{
    put("personal", new String[]{"🏠","#4da3ff"});
    put("arbitral", new String[]{"⚽","#ff5a5a"});
    put("salud",   new String[]{"❤️","#4da3ff"});
    put("eventos", new String[]{"🎉","#4cd964"});
    put("finanzas",new String[]{"💳","#ff9e7d"});
  }};

  /** Escribe para el widget los avisos de hoy (Caracas), máx. 5, y cuántos más hay. */
  static void writeWidget(Context c, JSONArray arr) throws Exception {
    JSONArray out = new JSONArray();
    java.text.SimpleDateFormat fmt = new java.text.SimpleDateFormat("h:mm a", new Locale("es","VE"));
    fmt.setTimeZone(TimeZone.getTimeZone("America/Caracas"));
    java.text.SimpleDateFormat fdia = new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US);
    fdia.setTimeZone(TimeZone.getTimeZone("America/Caracas"));
    // "Today" is taken in Caracas time, and each item's timestamp is formatted with the same
    // formatter for comparison.
    String hoy = fdia.format(new Date());
    List<JSONObject> items = new ArrayList<>();
    for (int i = 0; i < arr.length(); i++) items.add(arr.getJSONObject(i));
    // Sorts by next_at as text; same-format UTC ISO strings sort chronologically, and a missing
    // value maps to "~", which sorts after digits and so goes last.
    Collections.sort(items, new Comparator<JSONObject>() { public int compare(JSONObject x, JSONObject y) {
      String ax = x.isNull("next_at") ? "~" : x.optString("next_at", "~");
      String ay = y.isNull("next_at") ? "~" : y.optString("next_at", "~");
      return ax.compareTo(ay);
    }});
    int count = 0; // cuántos cumplen el filtro (para "…y X más")
    for (JSONObject it : items) {
      // Los eventos disparados solo entran si están en curso (__ip).
      boolean isAlarm = "active".equals(it.optString("status")) || ("fired".equals(it.optString("status"))
          && (!it.optString("id").startsWith("evt_") || it.optBoolean("__ip", false)));
      // Active items always qualify; fired ones only if they are not events or are in progress.
      if (!isAlarm) continue;
      String at = it.isNull("next_at") ? "" : it.optString("next_at", "");
      if (at.isEmpty()) continue;
      long ts; try { ts = parseIso(at); } catch (Exception e) { continue; }
      // Non-event reminders more than 30 minutes past are dropped; events and in-progress entries
      // are exempt.
      if (!it.optBoolean("__ip", false) && !it.optString("id").startsWith("evt_")
          && ts < System.currentTimeMillis() - 30L * 60 * 1000) continue;
      if (!fdia.format(new Date(ts)).equals(hoy)) continue;
      String kind = it.optString("kind", "personal");
      String[] ui = KIND_UI.containsKey(kind) ? KIND_UI.get(kind) : KIND_UI.get("personal");
      JSONObject w = new JSONObject();
      w.put("kind", kind);
      String[] tt = splitEmoji(it.optString("title"), ui);
      w.put("emoji", tt[0]);
      w.put("title", tt[1]);
      w.put("when", fmt.format(new Date(ts)));
      w.put("color", ui[1]);
      if (it.optString("id").startsWith("evt_")) w.put("tipo", "ev");
      w.put("id", it.optString("id"));
      w.put("next_at", at);
      w.put("status", it.optString("status"));
      w.put("rule", it.optString("rule", "none"));
      if (it.optString("id").startsWith("evt_") && !it.optString("end_at", "").isEmpty()) w.put("end_at", it.optString("end_at"));
      w.put("at_local", it.optString("at_local", ""));
      // Only the first five in time order are stored, but count keeps growing. Example: 8
      // qualifying items store 5 and widget_more becomes "3".
      if (count < 5) out.put(w);
      count++;
    }
    SharedPreferences sp = RecApi.prefs(c);
    // commit writes synchronously, so the data is stored before applyLocal calls
    // RecWidgetProvider.refreshAll.
    sp.edit()
      .putString(WIDGET_KEY, out.toString())
      .putInt("st_widn", out.length())
      .putString("widget_more", Integer.toString(Math.max(0, count - 5)))
      .commit();
  }

  /** Interpreta los primeros 19 caracteres (yyyy-MM-dd'T'HH:mm:ss) como hora UTC. */
  static long parseIso(String s) throws Exception {
    java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    f.setTimeZone(TimeZone.getTimeZone("UTC"));
    // Fractional seconds and the zone suffix are ignored; a shorter string is parsed whole and
    // throws if it does not match the pattern.
    return f.parse(s.length() >= 19 ? s.substring(0, 19) : s).getTime();
  }

  // Para los eventos con nota cifrada (enc1:/ver1:), pone el título guardado en
  // ev_titles y vacía la nota.
  static void aplicarTitulos(Context c, JSONArray evs) {
    try {
      JSONObject map = new JSONObject(RecApi.prefs(c).getString("ev_titles", "{}"));
      for (int i = 0; i < evs.length(); i++) {
        JSONObject e = evs.optJSONObject(i);
        if (e == null) continue;
        String nota = e.optString("note", "");
        if (!nota.startsWith("enc1:") && !nota.startsWith("ver1:")) continue;
        String t = map.optString(e.optString("id", ""), "");
        // Replaced only when a non-empty stored title exists; otherwise the note stays encrypted
        // and mergeClearEvents skips the event. Events are modified in place.
        if (!t.isEmpty()) { e.put("title", t); e.put("note", ""); }
      }
    } catch (Exception ignore) {}
  }

  /** Separa el emoji inicial del título; si no hay, usa el emoji del tipo. */
  static String[] splitEmoji(String str, String[] ui) {
    String[] r = new String[]{ui[0], str};
    if (str == null) return r;
    int n = str.length();
    if (n == 0) return r;
    int i = 0;
    while (i < n) {                                          // avanza sobre símbolos, VS16 y ZWJ iniciales
      int cp = str.codePointAt(i);
      // Consuming other-symbol code points together with VS16 and ZWJ takes multi-code-point emoji
      // sequences as one unit.
      if (cp == 0xFE0F || cp == 0x200D || Character.getType(cp) == Character.OTHER_SYMBOL) { i += Character.charCount(cp); continue; }
      break;
    }
    // A title not starting with a symbol keeps the kind emoji and stays unchanged.
    if (i == 0) return r;
    int j = i; while (j < n && Character.isWhitespace(str.charAt(j))) j++;
    String em = str.substring(0, i).trim();
    if (em.length() == 0) return r;
    r[0] = em;
    String rest = str.substring(j);
    // A title made only of emoji keeps the full string as title. Example: "💳 Pago" gives
    // {"💳","Pago"}; "💳" gives {"💳","💳"}.
    r[1] = rest.length() == 0 ? str : rest;
    return r;
  }
}
