/*
 * Receives the scheduled alarm broadcasts and the button taps on the notifications it posts. A
 * fire broadcast checks that the alert is still live, records diagnostic traces, and posts a
 * high-priority notification with one done action and two snooze actions. Those actions come back
 * to this same receiver and run on a background thread kept alive by goAsync. That thread cancels
 * the notification, stops the ring and logs the tap; for server reminders it also queues a POST
 * and reschedules. The id prefix decides the path ("evt_" events, "tmp_" temporary, "zz"
 * simulated, anything else a server reminder), and the ringer mode decides between the sound and
 * silent channels.
 */
package com.pelmevex.recordatorios;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.text.SimpleDateFormat;

public class AlarmReceiver extends BroadcastReceiver {

  /**
   * onReceive compares the action against these exact strings; any other action, or none, only
   * runs ensureChannel.
   */
  public static final String A_FIRE = "com.pelmevex.recordatorios.ALARM_FIRE";
  public static final String A_DONE = "com.pelmevex.recordatorios.ALARM_DONE";
  public static final String A_SNOOZE = "com.pelmevex.recordatorios.ALARM_SNOOZE";
  /**
   * Four channel ids: sound and silent for reminders, and sound and silent for events; onFire
   * picks one from the id prefix and the ringer mode.
   */
  static final String CH = "recordatorios_v5";
  static final String CH_S = "recordatorios_v5_sil";
  static final String CH_EV = "eventos_v5";
  static final String CH_EV_S = "eventos_v5_sil";

  /**
   * Null-safe prefix test: "evt_42" gives true, while null or "42" gives false; events get longer
   * snooze steps and never reach the reminder POST queue.
   */
  static boolean isEv(String rid) { return rid != null && rid.startsWith("evt_"); }

  /**
   * Modo de timbre real según AudioManager: true solo en modo normal. Si no se
   * puede consultar, se asume normal.
   */
  static boolean ringerNormal(Context c) {
    // Vibrate and silent modes both return false, so a vibrating phone also gets the silent
    // channel; a null manager also returns false, while an exception returns true.
    try {
      AudioManager am = c.getSystemService(AudioManager.class);
      return am != null && am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
    } catch (Throwable ignore) { return true; }
  }

  /**
   * Runs on every broadcast; creating a channel whose id already exists leaves the user's sound
   * and importance settings as they are, so repeated calls do no harm. Below Android O there are
   * no channels and nothing is done.
   */
  static void ensureChannel(Context c) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = c.getSystemService(NotificationManager.class);
    // Each delete has its own try, so a failure on one old id does not skip the others.
    try { nm.deleteNotificationChannel("eventos_v3"); } catch (Throwable ignore) {}
    try { nm.deleteNotificationChannel("recordatorios_v4"); } catch (Throwable ignore) {}
    try { nm.deleteNotificationChannel("eventos_v4"); } catch (Throwable ignore) {}
    // Canal con el timbre de alarma (raw/alarma_fija). Android solo deja cambiar
    // el sonido creando un canal nuevo; los anteriores se borran arriba.
    NotificationChannel ch = new NotificationChannel(CH, "Recordatorios",
        NotificationManager.IMPORTANCE_HIGH);
    ch.setDescription("Alarmas de tus recordatorios");
    ch.enableVibration(true);
    ch.enableLights(true);
    ch.setSound(Uri.parse("android.resource://" + c.getPackageName() + "/raw/alarma_fija"),
        new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
    nm.createNotificationChannel(ch);
    // Mismo canal sin sonido: se usa cuando el teléfono está en silencio, así
    // un aviso nunca suena en silencio.
    NotificationChannel sil = new NotificationChannel(CH_S, "Recordatorios (tel\u00e9fono en silencio)",
        NotificationManager.IMPORTANCE_HIGH);
    sil.setDescription("Avisos sin sonido mientras el tel\u00e9fono est\u00e1 en silencio");
    sil.enableVibration(true);
    sil.enableLights(true);
    sil.setSound(null, null);
    nm.createNotificationChannel(sil);
    // Canal de eventos (timbre propio / silencio) — mismo modelo que alarmas.
    NotificationChannel ce = new NotificationChannel(CH_EV, "Eventos del calendario",
        NotificationManager.IMPORTANCE_HIGH);
    ce.setDescription("Avisos de tus eventos (15 min antes)");
    ce.enableVibration(true);
    ce.enableLights(true);
    ce.setSound(Uri.parse("android.resource://" + c.getPackageName() + "/raw/evento_trio"),
        new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
    nm.createNotificationChannel(ce);
    NotificationChannel ces = new NotificationChannel(CH_EV_S,
        "Eventos del calendario (tel\u00e9fono en silencio)", NotificationManager.IMPORTANCE_HIGH);
    ces.setDescription("Avisos de eventos sin sonido mientras el tel\u00e9fono est\u00e1 en silencio");
    ces.enableVibration(true);
    ces.enableLights(true);
    ces.setSound(null, null);
    nm.createNotificationChannel(ces);
    {   // diag: importancia y sonido efectivos de cada canal
      try {
        NotificationChannel a = nm.getNotificationChannel(CH);
        NotificationChannel b = nm.getNotificationChannel(CH_EV);
        NotificationChannel a2 = nm.getNotificationChannel(CH_S);
        NotificationChannel b2 = nm.getNotificationChannel(CH_EV_S);
        // Reads back what the system really holds, since the user can change a channel after
        // creation; for example the sound URI .../raw/alarma_fija gives "snd=alarma_fija" and
        // IMPORTANCE_HIGH gives "imp=4", while a missing channel gives "imp=?" and a silent one
        // gives "snd=NONE".
        String dd = "rec imp=" + (a == null ? "?" : a.getImportance())
            + " snd=" + (a != null && a.getSound() != null ? a.getSound().getLastPathSegment() : "NONE")
            + " | ev imp=" + (b == null ? "?" : b.getImportance())
            + " snd=" + (b != null && b.getSound() != null ? b.getSound().getLastPathSegment() : "NONE")
            + " | rec_sil imp=" + (a2 == null ? "?" : a2.getImportance())
            + " snd=" + (a2 != null && a2.getSound() != null ? a2.getSound().getLastPathSegment() : "NONE")
            + " | ev_sil imp=" + (b2 == null ? "?" : b2.getImportance())
            + " snd=" + (b2 != null && b2.getSound() != null ? b2.getSound().getLastPathSegment() : "NONE");
        RecApi.prefs(c).edit().putString("diag_ch", dd).apply();
      } catch (Throwable ignore) {}
    }
  }

  @Override
  public void onReceive(final Context c, final Intent in) {
    try {
      // A null action becomes "", so the equals checks below need no null guard.
      String action = in.getAction() == null ? "" : in.getAction();
      // Channels are made before onFire notifies, because on Android O and later a notification
      // posted to a channel that does not exist is not shown.
      ensureChannel(c);
      if (A_FIRE.equals(action)) {
        onFire(c, in);
      } else if (A_DONE.equals(action) || A_SNOOZE.equals(action)) {
        // Red y disco en un hilo aparte, con goAsync().
        final PendingResult pr = goAsync();
        // The application context is taken because the thread outlives this onReceive call.
        final Context a = c.getApplicationContext();
        final boolean snooze = A_SNOOZE.equals(action);
        new Thread(() -> {
          try {
          final String rid = in.getStringExtra("rid");
          // Defaults ("none", "") let the later equals and isEmpty checks run without null checks.
          final String rule = in.getStringExtra("rule") == null ? "none" : in.getStringExtra("rule");
          final String atLocal = in.getStringExtra("at_local") == null ? "" : in.getStringExtra("at_local");
          ((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE))
              .cancel(AlarmScheduler.notifId(rid));
          // Callar el anillo desde el hilo principal.
          new android.os.Handler(android.os.Looper.getMainLooper()).post(MainActivity::stopRingTone);
          // Hecho: se descartan los aplazados pendientes de este aviso.
          if (!snooze && rid != null) {
            // The third argument is true only for a reminder with no repeat rule.
            AlarmScheduler.dropSnoozeState(a, rid, "none".equals(rule));
            RecApi.dropQueuedSnooze(a, rid);
          }
          // Se deja constancia de la acción en rec_nat_act.
          if (rid != null && !rid.startsWith("zz")) {
            try {
              SharedPreferences np = a.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
              // The array is read, appended to and written back whole, so earlier entries are
              // kept.
              org.json.JSONArray arr = new org.json.JSONArray(np.getString("rec_nat_act", "[]"));
              org.json.JSONObject o = new org.json.JSONObject();
              o.put("rid", rid);
              o.put("act", snooze ? "snooze" : "done");
              o.put("mins", in.getIntExtra("mins", 10));
              o.put("ts", System.currentTimeMillis());
              arr.put(o);
              // commit (sync): termina antes del finish del goAsync.
              np.edit().putString("rec_nat_act", arr.toString()).commit();
            } catch (Exception ign) {}
          }
          if (rid != null && rid.startsWith("tmp_")) {
            // Temporales: no existen en el servidor; solo se reprograma el aplazado.
            if (snooze) {
              int mins = in.getIntExtra("mins", 10);
              // The 60_000L literal makes the product long; for example 10 minutes gives now +
              // 600000 ms. A done tap on a temporary id only cancels and logs.
              long until = System.currentTimeMillis() + mins * 60_000L;
              AlarmScheduler.scheduleOne(a, rid, in.getStringExtra("title"),
                  in.getStringExtra("note"), "none", "", until);
              AlarmScheduler.noteSnooze(a, rid, until, in.getStringExtra("title"));
              AlarmScheduler.widgetSnooze(a, rid, in.getStringExtra("title"), until);
            }
            try { pr.finish(); } catch (Throwable x) {}
            return;
          }
          // Avisos simulados (zz…): no hay nada más que hacer.
          if (rid != null && rid.startsWith("zz")) {
            try { pr.finish(); } catch (Throwable x) {}
            return;
          }
          // Eventos (evt_): no se encola ningún POST /reminders/<id>/*.
          if (isEv(rid)) {
            if (snooze) {
              // The fallback is 60 here, but the intents built in onFire always carry "mins" (30
              // or 60 for events).
              int mins = in.getIntExtra("mins", 60);
              long until = System.currentTimeMillis() + mins * 60_000L;
              // Se programa el aplazado aquí mismo, sin depender de la app abierta.
              AlarmScheduler.scheduleOne(a, rid, in.getStringExtra("title"),
                  in.getStringExtra("note"), "none", "", until);
              AlarmScheduler.evSnooze(a, rid, in.getStringExtra("title"),
                  in.getStringExtra("note"), until);
              PushEv.snooze(a, rid, until);
              RecWidgetProvider.refreshAll(a);
            } else {
              AlarmScheduler.markEvDone(a, rid);
              AlarmScheduler.evSnooze(a, rid, null, null, 0); // sin segunda vuelta
              // Event taps are reported through PushEv, not through the reminder queue used
              // further down.
              PushEv.done(a, rid);
              RecWidgetProvider.refreshAll(a);
            }
            try { pr.finish(); } catch (Throwable x) {}
            return;
          }
          // Anti-doble: ventana de 30 s por (acción, id) para no encolar dos
          // veces la misma pulsación.
          final android.content.SharedPreferences gd =
              a.getSharedPreferences("rec_guard", Context.MODE_PRIVATE);
          // Keys look like "snz_<rid>" and "done_<rid>", so a done tap right after a snooze is not
          // blocked. A first tap reads the default 0 and passes; a second snooze 12 s later gives
          // 12000 < 30000 and stops here.
          final String gk = (snooze ? "snz_" : "done_") + rid;
          final long now = System.currentTimeMillis();
          if (now - gd.getLong(gk, 0) < 30_000) {
            try { pr.finish(); } catch (Throwable x) {}
            return;
          }
          // apply updates the in-memory preferences at once, so a tap arriving right after sees
          // the new time even before it reaches disk.
          gd.edit().putLong(gk, now).apply();
          // El widget se actualiza al instante, localmente.
          if (!snooze) AlarmScheduler.widgetDone(a, rid, rule);
          // Cuerpo del POST: aplazado con su vuelta (until); hecho en serie con
          // rule, at_local y el próximo (nx) si lo hay.
          final String body;
          // Example for a 10 minute snooze: {"minutes":10,"until":<now+600000>}. A done on a
          // repeating reminder sends rule, at_local and nx when present; a one-off done sends no
          // body.
          if (snooze) {
            int mins2 = in.getIntExtra("mins", 10);
            body = "{\"minutes\":" + mins2 + ",\"until\":"
                + (System.currentTimeMillis() + mins2 * 60_000L) + "}";
          } else if (!"none".equals(rule) && !atLocal.isEmpty()) {
            String nxs = in.getStringExtra("nx");
            body = "{\"rule\":\"" + rule + "\",\"at_local\":\"" + atLocal + "\""
                + (nxs != null && !nxs.isEmpty() ? ",\"nx\":\"" + nxs + "\"" : "") + "}";
          } else {
            body = null;
          }
          // The path is "reminders/<rid>/snooze" or "reminders/<rid>/done".
          RecApi.enqueue(a, "POST",
              "reminders/" + rid + (snooze ? "/snooze" : "/done"), body);
          if (snooze) {
            // The time is computed again from the clock, so it can be a few milliseconds later
            // than the value in the body.
            long until = System.currentTimeMillis() + in.getIntExtra("mins", 10) * 60_000L;
            AlarmScheduler.scheduleOne(a, rid, in.getStringExtra("title"), in.getStringExtra("note"),
                rule, atLocal, until);
            AlarmScheduler.noteSnooze(a, rid, until, in.getStringExtra("title"));
            AlarmScheduler.widgetSnooze(a, rid, in.getStringExtra("title"), until);
          } else if (!"none".equals(rule) && !atLocal.isEmpty()) {
            // After a repeating reminder is done, the next occurrence after now is scheduled
            // locally; a null result schedules nothing.
            Long nx = NextOccurrence.next(atLocal, rule, System.currentTimeMillis());
            if (nx != null) AlarmScheduler.scheduleOne(a, rid, in.getStringExtra("title"),
                in.getStringExtra("note"), rule, atLocal, nx);
          }
          // Vaciar la cola ya, sin esperar.
          RecApi.flushQuick(a);
          WorkScheduler.once(a);
          } catch (Throwable t) {
            // queda la marca para el diagnóstico
            try { RecApi.prefs(a).edit().putString("diag_thr", String.valueOf(t)).apply(); } catch (Throwable x) {}
          }
          try { pr.finish(); } catch (Throwable x) {}
        }).start();
      }
    } catch (Exception ignore) {}
  }

  /**
   * Needs a "rid" extra, otherwise nothing happens. Title, note, rule and at_local may be null and
   * are guarded where they are used.
   */
  void onFire(Context c, Intent in) {
    final String rid = in.getStringExtra("rid");
    if (rid == null) return;
    final String title = in.getStringExtra("title");
    final String note = in.getStringExtra("note");
    final String rule = in.getStringExtra("rule");
    final String atLocal = in.getStringExtra("at_local");
    // nx is forced non-null so the done intent always carries a string.
    final String nx = in.getStringExtra("nx") == null ? "" : in.getStringExtra("nx");
    int nid = AlarmScheduler.notifId(rid);
    // Aviso ya no vigente: se cancela y se deja la huella para el diagnóstico.
    if (!AlarmScheduler.isLive(c, rid)) {
      try { ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(nid); } catch (Exception ign) {}
      try { RecApi.prefs(c).edit().putString("diag_orphan", rid + " " + System.currentTimeMillis()).apply(); }
      catch (Exception ign) {}
      return;
    }
    // Identidad del aviso que se va a cumplir: si algo revienta abajo, quedó
    // dicho qué iba a sonar.
    try {
      // "fired_<rid>" keeps the time of the last fire for each id in the app preferences.
      RecApi.prefs(c).edit().putLong("diag_fire_at", System.currentTimeMillis())
          .putString("diag_fire_id", rid + " " + (title == null ? "" : title))
          .putLong("fired_" + rid, System.currentTimeMillis()).apply();
    } catch (Exception ignore) {}
    // Huella del disparo también en el almacenamiento protegido del dispositivo.
    try {
      // Device-protected storage can be read before the user unlocks the phone, so the fire time
      // is kept even then.
      c.createDeviceProtectedStorageContext()
          .getSharedPreferences("rec_dp", Context.MODE_PRIVATE).edit()
          .putLong("fired_" + rid, System.currentTimeMillis()).apply();
    } catch (Exception ign) {}
    // Tap en el cuerpo: abre la pantalla del anillo. PendingIntents únicos por tipo.
    Intent ring = new Intent(c, MainActivity.class).addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP |
        Intent.FLAG_ACTIVITY_SINGLE_TOP)
        .putExtra("ring", true).putExtra("rid", rid).putExtra("title", title)
        .putExtra("note", note).putExtra("at_local", atLocal);
    // Request codes differ by action for the same alert; for nid 7 they are 7 (tap), 218 (done),
    // 219 (short snooze) and 221 (long snooze). Because of this, FLAG_UPDATE_CURRENT never
    // overwrites another button's extras. FLAG_IMMUTABLE is required on Android 12 and later.
    PendingIntent pTap = PendingIntent.getActivity(c, nid, ring,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    PendingIntent pRing = PendingIntent.getActivity(c, nid * 31 + 3,
        new Intent(ring), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    PendingIntent pDone = PendingIntent.getBroadcast(c, nid * 31 + 1,
        new Intent(c, AlarmReceiver.class).setAction(A_DONE).putExtra("rid", rid)
            .putExtra("title", title).putExtra("note", note)
            .putExtra("rule", rule).putExtra("at_local", atLocal).putExtra("nx", nx),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // Aplazar: recordatorios +10/+30 min; eventos +30 min/+1 h.
    int snoozeShort = isEv(rid) ? 30 : 10, snoozeLong = isEv(rid) ? 60 : 30;
    PendingIntent pSnoozeShort = PendingIntent.getBroadcast(c, nid * 31 + 2,
        new Intent(c, AlarmReceiver.class).setAction(A_SNOOZE).putExtra("rid", rid)
            .putExtra("title", title).putExtra("note", note)
            .putExtra("rule", rule).putExtra("at_local", atLocal).putExtra("mins", snoozeShort),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    PendingIntent pSnoozeLong = PendingIntent.getBroadcast(c, nid * 31 + 4,
        new Intent(c, AlarmReceiver.class).setAction(A_SNOOZE).putExtra("rid", rid)
            .putExtra("title", title).putExtra("note", note)
            .putExtra("rule", rule).putExtra("at_local", atLocal).putExtra("mins", snoozeLong),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    String now;
    try {
      // The time is always formatted in the Caracas zone whatever the phone's zone; if that fails
      // it is empty and the text shows just "Hora: ".
      java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("h:mm a", new java.util.Locale("es", "VE"));
      f.setTimeZone(java.util.TimeZone.getTimeZone("America/Caracas"));
      now = f.format(new java.util.Date());
    } catch (Exception ignore) { now = ""; }
    // reloj = hora de Caracas (nunca el reloj local del móvil)
    boolean normal = ringerNormal(c);
    // For example, an event while the phone is on vibrate gets CH_EV_S, and a reminder with the
    // normal ringer gets CH.
    String chId = isEv(rid) ? (normal ? CH_EV : CH_EV_S) : (normal ? CH : CH_S);
    {   // diag: modo de timbre decidido en este aviso
      try { RecApi.prefs(c).edit().putString("diag_ringmode",
          (normal ? "normal" : "silencio") + " " + System.currentTimeMillis()).apply();
      } catch (Exception ignore) {}
    }
    // Plain-text base; the custom cards below replace the style only if they build without error.
    NotificationCompat.Builder n = new NotificationCompat.Builder(c, chId)
        .setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle("\ud83d\udd14 " + (title == null ? "" : title))
        .setContentText((note != null && !note.isEmpty() ? note + " \u00b7 " : "") + "Hora: " + now)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(
            (note != null && !note.isEmpty() ? note + "\n\n" : "") + "Hora: " + now))
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setCategory(NotificationCompat.CATEGORY_ALARM)
        .setAutoCancel(true)
        .setContentIntent(pTap)
        .addAction(0, "\u2713 Listo", pDone)
        .addAction(0, isEv(rid) ? "+30 min" : "+10 min", pSnoozeShort)
        .addAction(0, isEv(rid) ? "+1 h" : "+30 min", pSnoozeLong);
    if (isEv(rid)) {   // se cierra sola cuando el evento termina
      try {
        // "evend_<rid>" defaults to 0; for example an end 45 minutes ahead gives a 2700000 ms
        // timeout, while a past or missing end sets none.
        long ends = RecApi.prefs(c).getLong("evend_" + rid, 0);
        long nowMs = System.currentTimeMillis();
        if (ends > nowMs) n.setTimeoutAfter(ends - nowMs);
        // tarjeta nativa (res/layout/notif_event.xml): si falla queda el texto plano
        String body = note == null ? "" : note.replaceAll("(^| \\u00B7 )?Empieza a las \\d{1,2}:\\d{2}\\s*(a\\. ?m\\.|p\\. ?m\\.|AM|PM)?\\s*$", "").trim();
        SimpleDateFormat fh = new SimpleDateFormat("h:mm a", new java.util.Locale("es", "VE"));
        fh.setTimeZone(java.util.TimeZone.getTimeZone("America/Caracas"));
        // Day of the month as plain digits, also in the Caracas zone.
        SimpleDateFormat fd = new SimpleDateFormat("d", java.util.Locale.US);
        fd.setTimeZone(java.util.TimeZone.getTimeZone("America/Caracas"));
        String l1 = "Empieza ahora \u00b7 " + now;
        // Any saved end adds the end time to both lines, even when it is already past.
        if (ends > 0) {
          l1 = "Empieza ahora \u00b7 " + now + " a " + fh.format(new java.util.Date(ends));
          body = "Termina " + fh.format(new java.util.Date(ends)) + (body.isEmpty() ? "" : "\n" + body);
        }
        // Both views share one layout; they differ only in the second line, which is hidden below.
        RemoteViews small = new RemoteViews(c.getPackageName(), R.layout.notif_event);
        RemoteViews big = new RemoteViews(c.getPackageName(), R.layout.notif_event);
        for (RemoteViews rv : new RemoteViews[]{small, big}) {
          rv.setTextViewText(R.id.nt_title, title == null ? "" : title);
          rv.setTextViewText(R.id.nt_l1, l1);
          rv.setTextViewText(R.id.nt_l2, body);
          rv.setTextViewText(R.id.nt_day, fd.format(new java.util.Date()));
        }
        // La vista compacta oculta la segunda línea.
        small.setViewVisibility(R.id.nt_l2, android.view.View.GONE);
        n.setStyle(new NotificationCompat.DecoratedCustomViewStyle())
            .setCustomContentView(small).setCustomBigContentView(big);
      } catch (Exception ignore) {}
    }
    // Recordatorios: tarjeta propia; cualquier fallo deja el texto plano de arriba
    if (!isEv(rid) && !rid.startsWith("zz")) {
      try {
        RemoteViews small = new RemoteViews(c.getPackageName(), R.layout.notif_rem);
        RemoteViews big = new RemoteViews(c.getPackageName(), R.layout.notif_rem);
        String body2 = note == null ? "" : note;   // la nota completa, sin recortes
        for (RemoteViews rv : new RemoteViews[]{small, big}) {
          rv.setTextViewText(R.id.nt_title, title == null ? "" : title);
          rv.setTextViewText(R.id.nt_l1, "Suena ahora \u00b7 " + now);
          rv.setTextViewText(R.id.nt_l2, body2);
        }
        // La vista compacta oculta la nota.
        small.setViewVisibility(R.id.nt_l2, android.view.View.GONE);
        n.setStyle(new NotificationCompat.DecoratedCustomViewStyle())
            .setCustomContentView(small).setCustomBigContentView(big);
      } catch (Exception ignore) {}
    }
    ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).notify(nid, n.build());

    // Only ids that are neither "zz" nor "evt_" report the fire; "tmp_" ids also reach this block.
    if (!rid.startsWith("zz") && !isEv(rid)) {
      Context a = c.getApplicationContext();
      // Avisa al servidor del disparo; sin red, queda en la cola.
      new Thread(() -> {
        try {
          // A direct request is tried first; any exception puts the same POST on the queue
          // instead.
          RecApi.request("POST", "reminders/" + rid + "/fired", null);
        } catch (Exception e) {
          RecApi.enqueue(a, "POST", "reminders/" + rid + "/fired", null);
        }
      }).start();
      // Serie: se programa la siguiente vuelta local.
      if (rule != null && !"none".equals(rule) && atLocal != null && !atLocal.isEmpty()) {
        // The next occurrence is scheduled at fire time, so a series keeps going even if the
        // notification is never tapped.
        Long next = NextOccurrence.next(atLocal, rule, System.currentTimeMillis());
        if (next != null) {
          AlarmScheduler.scheduleOne(c, rid, title, note, rule, atLocal, next);
        }
      }
    }
  }
}
