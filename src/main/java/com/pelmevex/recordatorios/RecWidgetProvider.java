package com.pelmevex.recordatorios;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Widget “Hoy”. Pinta un RemoteViews con cabecera (fecha en vivo) + lista rápida
 * desde “widget_reminders” (completar ✓ / abrir la app). El PendingIntent template
 * es MUTABLE para que el fillInIntent de cada fila llegue completo.
 */
public class RecWidgetProvider extends AppWidgetProvider {

    // Firma del último estado pintado + marca de tiempo: si la firma no cambió y no
    // pasó el intervalo de refresco, se omite el repaint. La firma incluye la FECHA
    // del día, así que al cambiar de día no coincide y el repaint procede.
    private static String lastSig = "";
    /**
     * Both fields are static and exist only in this process. A new process starts with an empty
     * signature, so its first refreshAll always repaints.
     */
    private static long lastAt = 0L;
    private static final long REPAINT_SAFE_MS = 5 * 60 * 1000L; // repaint-if-changed: 5min

    /** Parsea el fin de un evento (UTC) a ms; 0 si no aplica (no-evento / sin end_at). */
    static long endMs(JSONObject r) {
        try {
            String e = r.optString("end_at", "");
            // end_at only counts for "ev" items. Every other item returns 0 and is never expired
            // or ticked.
            if (e.isEmpty() || !"ev".equals(r.optString("tipo", ""))) return 0L;
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Only the first 19 characters are parsed, as UTC, so fractions and any trailing zone
            // text are ignored. A shorter string throws and gives 0.
            return f.parse(e.substring(0, 19)).getTime();
        } catch (Exception ignored) { return 0L; }
    }

    /** Programa un tick justo al fin del próximo evento en curso para retirarlo. */
    static void scheduleTick(Context ctx) {
        try {
            long now = System.currentTimeMillis();
            JSONArray arr = live(ctx);
            long next = Long.MAX_VALUE;
            for (int i = 0; i < arr.length(); i++) {
                long e = endMs(arr.getJSONObject(i));
                if (e > now && e < next) next = e;
            }
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            // The fixed request code and intent always select the same PendingIntent, so cancel
            // followed by set leaves at most one tick pending.
            PendingIntent tick = PendingIntent.getBroadcast(ctx, 9031,
                new Intent(ctx, WidgetTickReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Cancelling first drops an earlier tick even when no future end remains.
            am.cancel(tick);
            if (next != Long.MAX_VALUE) {
                long when = next + 1000L; // 1s después del fin
                // From API 31 on, an exact alarm without permission throws SecurityException. The
                // inexact fallback can fire some time after the event ends.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, tick);
                } else {
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, tick);
                }
            }
        } catch (Exception ignored) {}
    }

    /** Descarta los eventos ya terminados (end_at pasado). */
    public static JSONArray live(Context ctx) {
        JSONArray out = new JSONArray();
        try {
            JSONArray all = new JSONArray(RecApi.prefs(ctx).getString("widget_reminders", "[]"));
            long now = System.currentTimeMillis();
            for (int i = 0; i < all.length(); i++) {
                JSONObject r = all.getJSONObject(i);
                long e = endMs(r);
                // e == 0 (not an event, or a missing or unparsable end_at) is always kept.
                if (e > 0 && e <= now) continue;          // ya terminó → fuera del widget
                out.put(r);
            }
        } catch (Exception ignored) {}
        return out;
    }

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        // This repaints directly. It skips the signature check, notifyAppWidgetViewDataChanged and
        // the tick alarm.
        for (int id : ids) updateWidget(ctx, mgr, id);
    }

    /** Repinta todos los widgets “Hoy” (cabecera + lista vía setRemoteAdapter y
     *  notifyAppWidgetViewDataChanged), solo si cambió la firma del contenido o el
     *  día, o si ya pasó el refresco de 5 min. */
    public static void refreshAll(Context ctx) { refreshAll(ctx, false); }

    /** El parámetro force no altera la decisión de repintar; forceRefresh() limpia
     *  la firma para obligar el repaint. */
    public static void refreshAll(Context ctx, boolean force) {
        try {
            // Firma = datos + DÍA: si nada cambió y todavía no tocaba refresco, no repinta.
            String dayKey = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
            String sig = RecApi.prefs(ctx).getString("widget_reminders", "[]") + "|" + dayKey;
            long now = System.currentTimeMillis();
            // For an identical signature, a call 4 minutes after lastAt returns here, while a call
            // 5 minutes after repaints.
            if (sig.equals(lastSig) && (now - lastAt) < REPAINT_SAFE_MS) return;
            // The signature is recorded before painting, and even when no widget exists.
            lastSig = sig; lastAt = now;
        } catch (Exception ignored) {} // ante duda, repintar

        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        ComponentName cn = new ComponentName(ctx, RecWidgetProvider.class);
        int[] ids = mgr.getAppWidgetIds(cn);
        if (ids == null || ids.length == 0) return;    // sin widget → 0 trabajo
        for (int id : ids) updateWidget(ctx, mgr, id);
        // Without this call the list factory keeps its old rows. This call makes onDataSetChanged
        // run again.
        mgr.notifyAppWidgetViewDataChanged(ids, R.id.widget_list);
        scheduleTick(ctx);
        NtfyService.stamp(ctx, "st_wid");
    }

    static void forceRefresh(Context ctx) {
        // Clearing both values guarantees that the check in refreshAll cannot match.
        lastSig = ""; lastAt = 0L;
        refreshAll(ctx);
    }

    private static void updateWidget(Context ctx, AppWidgetManager mgr, int id) {
        RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.widget_recordatorios);

        // Cabecera: fecha en vivo del sistema.
        try {
            Locale es = new Locale("es", "VE");
            Date now = new Date();
            String mes = new SimpleDateFormat("MMMM", es).format(now).toUpperCase(es);
            String dow = new SimpleDateFormat("EEEE", es).format(now);
            // Only the first letter is capitalized. A weekday of one character or less is left as
            // it is.
            dow = dow.length() > 1 ? dow.substring(0, 1).toUpperCase(es) + dow.substring(1) : dow;
            views.setTextViewText(R.id.widget_month, mes);
            views.setTextViewText(R.id.widget_weekday, dow);
            views.setTextViewText(R.id.widget_day,
                new SimpleDateFormat("d", es).format(now));
        } catch (Exception ignored) {}

        // Rótulo “HOY · N” con el conteo de lo que muestra el widget (expirados filtrados).
        try {
            // This uses the same live() filter as the list factory, so the count matches the rows
            // shown.
            int n = live(ctx).length();
            views.setTextViewText(R.id.widget_count, "HOY · " + n);
        } catch (Exception ignored) {}

        // “+ N más”: conteo guardado en “widget_more”; oculto si es 0.
        try {
            // A non-numeric value throws, and widget_more keeps whatever visibility the layout
            // gives it.
            int more = Integer.parseInt(RecApi.prefs(ctx).getString("widget_more", "0"));
            if (more > 0) {
                views.setTextViewText(R.id.widget_more, "+ " + more + " más");
                views.setViewVisibility(R.id.widget_more, android.view.View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.widget_more, android.view.View.GONE);
            }
        } catch (Exception ignored) {}

        // Lista rápida. Uri ÚNICO por widget y repaint → evita el cache de RemoteViewsFactory.
        Intent svc = new Intent(ctx, RecWidgetService.class);
        svc.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // Intent.filterEquals ignores extras, so the data Uri is what makes each widget and each
        // repaint distinct.
        svc.setData(Uri.parse("rec://widget/" + id + "/" + System.currentTimeMillis()));
        views.setRemoteAdapter(R.id.widget_list, svc);
        views.setEmptyView(R.id.widget_list, R.id.widget_empty);

        // Template MUTABLE: los fillInIntent de cada fila deben poder completarlo.
        Intent action = new Intent(ctx, WidgetTapActivity.class);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
        // Request code 0 is also used for MainActivity below. The component differs, so the two
        // PendingIntents do not collide.
        PendingIntent tmpl = PendingIntent.getActivity(ctx, 0, action, flags);
        views.setPendingIntentTemplate(R.id.widget_list, tmpl);

        // Tap fuera de filas → abrir la app.
        Intent open = new Intent(ctx, MainActivity.class);
        PendingIntent openPi = PendingIntent.getActivity(ctx, 0, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_root, openPi);
        // La vista vacía también abre la app.
        views.setOnClickPendingIntent(R.id.widget_empty, openPi);
        // ＋ Plus: nuevo recordatorio (MainActivity con newChooser=true).
        Intent plus = new Intent(ctx, MainActivity.class)
            .putExtra("newChooser", true)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The code 7 matters because extras and activity flags are not part of PendingIntent
        // identity. With code 0 this would match openPi, and FLAG_UPDATE_CURRENT would put
        // newChooser onto the root tap.
        views.setOnClickPendingIntent(R.id.widget_plus, PendingIntent.getActivity(ctx, 7, plus,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        mgr.updateAppWidget(id, views);
    }
}
