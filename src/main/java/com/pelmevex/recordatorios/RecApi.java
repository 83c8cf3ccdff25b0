package com.pelmevex.recordatorios;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/** Núcleo reutilizable del cliente: peticiones al backend y cola de
 * operaciones pendientes. */
public class RecApi {

    // Ajuste: -Drec.base=http://127.0.0.1:PUERTO apunta al servidor de prueba (stubs/server).
    static final String BASE = System.getProperty("rec.base", "https://recordatorios.example");

    static final String PREFS = "CapacitorStorage";
    static final String QUEUE_KEY = "rec_queue_native";
    public static final boolean RED_OFF = false;
    static final String TOKEN_PREF = "rec_api_token";

    static volatile Context appCtx;

    static String token() {
        try {
            Context c = appCtx;
            if (c == null) return "";
            String t = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(TOKEN_PREF, "");
            return t == null ? "" : t.trim();
        } catch (Exception e) { return ""; }
    }

    static SharedPreferences prefs(Context c) {
        // Caches the application context the first time any caller passes one. Until then token()
        // returns "" and every request fails with SIN_TOKEN.
        try { if (appCtx == null && c != null) appCtx = c.getApplicationContext() != null ? c.getApplicationContext() : c; } catch (Exception ignored) {}
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * HTTP al backend. Lanza excepción con mensaje corto; "SIN_TOKEN" si no hay
     * token todavía, "HTTP NNN" si el backend respondió con error.
     */
    static String request(String method, String path, String body) throws Exception {
        return request(method, path, body, 15000);
    }

    /** Variante con timeout ajustable. */
    static String request(String method, String path, String body, int timeout) throws Exception {
        String tok = token();
        if (tok.isEmpty()) throw new Exception("SIN_TOKEN");
        // path is appended with no slash handling, for example "reminders/42/snooze".
        // dropQueuedSnooze matches on this exact string.
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + "/api/" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Bearer " + tok);
        c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 12; TECNO Pova 4) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36");
        c.setConnectTimeout(timeout);
        c.setReadTimeout(timeout);
        if (body != null) {
            c.setRequestProperty("Content-Type", "application/json");
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = c.getResponseCode();
        // On 4xx and 5xx the body comes from getErrorStream, which can be null, so the read loop
        // checks for null.
        InputStream in = (code >= 400) ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        try {
            for (int n; in != null && (n = in.read(buf)) != -1; ) bo.write(buf, 0, n);
        } finally {
            if (in != null) in.close();
            c.disconnect();
        }
        // The "HTTP NNN" message is what flushQueue passes to SnoozeGuard.dropable, so changing
        // its format changes which queued entries get discarded. The body is read to the end
        // before this throw.
        if (code >= 400) throw new Exception("HTTP " + code);
        return bo.toString("UTF-8");
    }

    /** Quita de la cola las posposiciones pendientes de este recordatorio. */
    static synchronized void dropQueuedSnooze(Context c, String remId) {
        try {
            JSONArray q = new JSONArray(prefs(c).getString(QUEUE_KEY, "[]"));
            JSONArray kept = new JSONArray();
            // Only an exact path match is removed; method and body are not compared. commit()
            // makes the removal persist before the method returns.
            String target = "reminders/" + remId + "/snooze";
            for (int i = 0; i < q.length(); i++) {
                JSONObject it = q.getJSONObject(i);
                if (!target.equals(it.optString("path"))) kept.put(it);
            }
            if (kept.length() != q.length())
                prefs(c).edit().putString(QUEUE_KEY, kept.toString()).commit();
        } catch (Exception ignored) {}
    }

    // ===== Cola de operaciones pendientes (ok/aplazar sin red) =====
    // Se guardan aquí y se envían al vaciar la cola.
    static synchronized void enqueue(Context c, String method, String path, String body) {
        try {
            JSONArray q = new JSONArray(prefs(c).getString(QUEUE_KEY, "[]"));
            JSONObject o = new JSONObject();
            o.put("method", method); o.put("path", path);
            // A null body is stored as JSON null so flushQueue can resend the request without a
            // body. Any read or parse error loses the operation without a trace.
            o.put("body", body == null ? JSONObject.NULL : body);
            q.put(o);
            prefs(c).edit().putString(QUEUE_KEY, q.toString()).apply();
        } catch (Exception ignored) {}
    }

    /** Vacía la cola best-effort. Devuelve true si quedó vacía. */
    static boolean flushQueue(Context c) { return flushQueue(c, 15000); }

    /** Vaciado rápido en un hilo aparte, con timeout corto y espera acotada. */
    static void flushQuick(Context c) {
        try {
            // The join waits at most 6 s. If several slow entries run past that, the caller
            // returns and this daemon thread keeps flushing in the background.
            Thread t = new Thread(() -> { try {
                flushQueue(c, 4000);
                // «último chequeo» = último intento, incluso sin pendientes
                NtfyService.stamp(c, "st_quick");
            } catch (Throwable ignored) {} });
            t.setDaemon(true); t.start(); t.join(6000);
        } catch (Throwable ignored) {}
    }

    /**
     * Runs one pass over the queue in stored order while holding the class lock, so enqueue and
     * dropQueuedSnooze wait until it ends. Connect and read timeouts each apply per entry; for
     * example, 3 entries at 4000 ms can hold the lock for about 24 s. Entries that fail and are
     * not droppable stay in their original order. Returns false, leaving the stored queue
     * unchanged, if the stored JSON cannot be read.
     */
    static synchronized boolean flushQueue(Context c, int timeout) {
        try {
            JSONArray q = new JSONArray(prefs(c).getString(QUEUE_KEY, "[]"));
            JSONArray left = new JSONArray();
            for (int i = 0; i < q.length(); i++) {
                JSONObject o = q.getJSONObject(i);
                try {
                    request(o.getString("method"), o.getString("path"),
                            o.isNull("body") ? null : o.getString("body"), timeout);
                } catch (Exception e) {
                    // Un rechazo definitivo se descarta dejando huella en el
                    // diagnóstico; cualquier otro fallo se conserva para el
                    // siguiente vaciado.
                    if (SnoozeGuard.dropable(e.getMessage())) {
                        try {
                            // This key holds only the latest drop; each new one overwrites it.
                            prefs(c).edit().putString("diag_drop",
                                o.optString("method") + " " + o.optString("path") +
                                " " + e.getMessage() + " @" + System.currentTimeMillis())
                                .apply();
                            NtfyService.stamp(c, "st_drop");
                        } catch (Exception ignored) {}
                    } else {
                        left.put(o); // se conserva para el siguiente
                    }
                }
            }
            prefs(c).edit().putString(QUEUE_KEY, left.toString()).apply();
            return left.length() == 0;
        } catch (Exception e) { return false; }
    }
}
