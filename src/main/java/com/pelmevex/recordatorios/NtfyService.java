package com.pelmevex.recordatorios;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Servicio en primer plano (canal "rec_sync") que escucha el tema de avisos como
 * líneas JSON (open / keepalive / message), se reconecta si el flujo se corta y
 * entrega cada aviso a AvisoRun en un hilo aparte.
 */
public class NtfyService extends Service {
    static final String CH = "rec_sync";
    // Ajuste: -Drec.ntfy=http://127.0.0.1:PUERTO/tema apunta al servidor de prueba (stubs/server).
    static final String TOPIC = System.getProperty("rec.ntfy", "https://ntfy.recordatorios.example/rec_avisos");
    static volatile boolean running;
    /** Número del último aviso recibido. */
    private static volatile int gen;
    private Thread reader;
    private volatile HttpURLConnection conn;

    /** Arranca el servicio y arma el Watchdog que lo mantiene vivo. */
    static void start(Context c) {
        Watchdog.arm(c);
        Intent i = new Intent(c, NtfyService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(i); else c.startService(i);
    }

    static void stamp(Context c, String key) {
        try { RecApi.prefs(c).edit().putLong(key, System.currentTimeMillis()).apply(); } catch (Exception ignored) {}
    }

    /** true mientras gen sigue siendo el último aviso: solo su AvisoRun sincroniza,
     *  así una ráfaga de avisos termina en un solo sync. */
    static boolean avisoVigente(int g) { return g == gen; }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CH, "Sincronizaci\u00f3n",
                NotificationManager.IMPORTANCE_MIN));
            b = new Notification.Builder(this, CH);
        } else b = new Notification.Builder(this);
        startForeground(7, b.setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Recordatorios al d\u00eda").build());
        stamp(this, "st_svc");
        if (reader == null) {
            running = true;
            reader = new Thread(this::listen, "ntfy");
            reader.start();
        }
        return START_STICKY;
    }

    @Override public void onDestroy() {
        running = false;
        HttpURLConnection h = conn;
        if (h != null) h.disconnect();
        if (reader != null) reader.interrupt();
        reader = null;
        super.onDestroy();
    }

    private void listen() {
        Context c = getApplicationContext();
        while (running) {
            try {
                HttpURLConnection h = (HttpURLConnection) new URL(TOPIC + "/json").openConnection();
                conn = h;
                h.setConnectTimeout(15000);
                h.setReadTimeout(120000);
                BufferedReader r = new BufferedReader(
                    new InputStreamReader(h.getInputStream(), StandardCharsets.UTF_8));
                for (String line; running && (line = r.readLine()) != null; ) {
                    if (line.trim().isEmpty()) continue;
                    String ev = new JSONObject(line).optString("event");
                    if ("open".equals(ev)) stamp(c, "st_conn");
                    else if ("keepalive".equals(ev)) stamp(c, "st_ping");
                    else if ("message".equals(ev)) new Thread(new AvisoRun(c, ++gen)).start();
                }
            } catch (Exception e) {
                stamp(c, "diag_ntfy_err_at");
            } finally {
                HttpURLConnection h = conn;
                if (h != null) h.disconnect();
            }
            // el flujo se cortó: reintento en 5 s
            try { Thread.sleep(5000); } catch (InterruptedException e) { return; }
        }
    }
}
