/*
 * Fills the home-screen widget's list: each Factory reloads reminders through
 * RecWidgetProvider.live whenever the provider calls notifyAppWidgetViewDataChanged, and getViewAt
 * builds one row per entry. Rows with tipo "ev" use the event layout with a colored pill and a
 * time-range line; others use the list layout with a tinted card and a done target. Rows only
 * attach fill-in extras, which complete the mutable template PendingIntent the provider installs.
 */
package com.pelmevex.recordatorios;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/** Factory que rellena la lista del widget desde SharedPreferences (JSON). */
public class RecWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // A new Factory per request on the application context; the widget id in the intent isn't
        // read, so every widget instance lists the same data.
        return new Factory(getApplicationContext());
    }

    static class Factory implements RemoteViewsFactory {
        private final Context ctx;
        private JSONArray arr = new JSONArray();

        Factory(Context c) { ctx = c; }

        @Override public void onCreate() {}
        /**
         * Any failure leaves an empty list, so the widget falls back to its empty view rather than
         * stale rows.
         */
        @Override public void onDataSetChanged() {
            // Filtra eventos ya terminados (end_at pasado).
            try { arr = RecWidgetProvider.live(ctx); }
            catch (Exception e) { arr = new JSONArray(); }
        }
        @Override public void onDestroy() {}
        @Override public int getCount() { return arr.length(); }
        @Override public int getViewTypeCount() { return 2; }
        @Override public boolean hasStableIds() { return true; }
        @Override public RemoteViews getLoadingView() { return null; }
        /**
         * Ids hash the reminder's id string, so duplicate ids share an item id; an unreadable
         * entry falls back to its position.
         */
        @Override public long getItemId(int pos) {
            try { return arr.getJSONObject(pos).optString("id", "").hashCode(); }
            catch (Exception e) { return pos; }
        }

        /**
         * Local mode reads "yyyy-MM-ddTHH:mm" in America/Caracas, cut to 16 characters so seconds
         * or offsets are dropped; UTC mode needs seconds and cuts to 19. Null, empty, too-short or
         * unparsable input gives 0, which callers treat as no time.
         */
        private static long parseMs(String s, boolean isLocalNo_Z) {
            try {
                if (s == null || s.isEmpty()) return 0;
                SimpleDateFormat f;
                if (isLocalNo_Z) {
                    f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US);
                    f.setTimeZone(TimeZone.getTimeZone("America/Caracas"));
                    s = s.length() > 16 ? s.substring(0, 16) : s;
                } else {
                    f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                    f.setTimeZone(TimeZone.getTimeZone("UTC"));
                    s = s.substring(0, 19);
                }
                return f.parse(s).getTime();
            } catch (Exception e) { return 0; }
        }

        @Override public RemoteViews getViewAt(int pos) {
            try {
                JSONObject o = arr.getJSONObject(pos);
                boolean isEv = "ev".equals(o.optString("tipo", ""));
                RemoteViews row = new RemoteViews(ctx.getPackageName(),
                    isEv ? R.layout.widget_row_ev : R.layout.widget_row);
                row.setTextViewText(R.id.row_emoji, "");   // sin emoji
                row.setTextViewText(R.id.row_title, o.optString("title", ""));

                // Color de banda por kind. Los eventos que no son 'arbitral' caen a
                // 'eventos', y éstos usan el color festivo si el título dice “fiesta”.
                String kind = o.optString("kind", "personal");
                // Events collapse to "arbitral" or "eventos", so an event tagged finanzas or salud
                // still gets an events color; unknown or missing kinds fall to personal.
                if (isEv && !"arbitral".equals(kind)) kind = "eventos";
                int band;
                if ("arbitral".equals(kind))      band = ctx.getResources().getColor(R.color.band_arbitral);
                else if ("finanzas".equals(kind)) band = ctx.getResources().getColor(R.color.band_finanzas);
                else if ("salud".equals(kind))    band = ctx.getResources().getColor(R.color.band_salud);
                else if ("eventos".equals(kind)) {
                    // Case-insensitive match, e.g. a title "Fiesta de cumpleaños" picks
                    // band_festivo.
                    band = o.optString("title", "").toLowerCase().contains("fiesta")
                        ? ctx.getResources().getColor(R.color.band_festivo)
                        : ctx.getResources().getColor(R.color.band_eventos);
                } else                             band = ctx.getResources().getColor(R.color.band_personal);

                // Hora: at_local (Caracas) para eventos que lo traen, si no next_at UTC.
                String atLocal = o.optString("at_local", "");
                // at_local is used only for events that carry it, and the same condition selects
                // local parsing; otherwise next_at is read as UTC.
                long ms = parseMs(isEv && !atLocal.isEmpty() ? atLocal : o.optString("next_at", ""),
                                  isEv && !atLocal.isEmpty());
                SimpleDateFormat hf = new SimpleDateFormat("h:mm", Locale.US);
                hf.setTimeZone(TimeZone.getTimeZone("America/Caracas"));
                // Marcador am/pm aparte, en row_ampm.
                SimpleDateFormat apf = new SimpleDateFormat("a", Locale.US);
                apf.setTimeZone(TimeZone.getTimeZone("America/Caracas"));
                // Without a parsable time, row_time and row_ampm keep the layout's text. Otherwise
                // both show Caracas time, e.g. 15:05 there renders "3:05" and "pm".
                if (ms <= 0) { /* hora vacía */ }
                else {
                    row.setTextViewText(R.id.row_time, hf.format(new Date(ms)));
                    row.setTextViewText(R.id.row_ampm, apf.format(new Date(ms)).toLowerCase());
                }
                row.setInt(R.id.row_dot, "setColorFilter", band);
                // Solo las filas de lista llevan tinte en ícono y barra.
                if (!isEv) {
                    row.setInt(R.id.row_ic, "setColorFilter", band);   // ícono del color del kind
                    row.setInt(R.id.row_bar, "setColorFilter", band);
                }

                if (!isEv) {
                    // Tinte de la tarjeta: mezcla 100% color del kind / 0% fondo del widget.
                    int bg = ctx.getResources().getColor(R.color.widget_bg);
                    // With weights 1 and 0 the mix equals the band's RGB with alpha forced opaque:
                    // a red channel of 200 gives 200*1 + bg*0 = 200.
                    float fBand = 1.0f, fBg = 0.0f;
                    int red = (int)(Color.red(band)   * fBand + Color.red(bg)   * fBg);
                    int green = (int)(Color.green(band) * fBand + Color.green(bg) * fBg);
                    int blue = (int)(Color.blue(band)  * fBand + Color.blue(bg)  * fBg);
                    int colorBase = Color.rgb(red, green, blue);
                    row.setInt(R.id.row_card, "setColorFilter", colorBase);
                    // Texto oscuro sobre los tonos claros (finanzas/festivo), blanco en el resto.
                    boolean clara = (colorBase == 0xFFEF6AA3) || (colorBase == 0xFFEFE27A);
                    int txt = clara ? 0xFF332600 : 0xFFFFFFFF;
                    row.setTextColor(R.id.row_title, txt);
                    // Overrides the band tint set on row_ic above so the icon matches the text
                    // color.
                    row.setInt(R.id.row_ic, "setColorFilter", txt); // ícono legible sobre el color
                } else {
                    // Fondo de la pastilla del evento según el color de banda.
                    int bgRes;
                    // Chooses the pill drawable by comparing the band with fixed color values; any
                    // unmatched color falls back to evbg_eventos.
                    if (band == 0xFFA40F33)      bgRes = R.drawable.evbg_arbitral;
                    else if (band == 0xFF2563EB) bgRes = R.drawable.evbg_azul;
                    else if (band == 0xFFEF6AA3) bgRes = R.drawable.evbg_finanzas;
                    else if (band == 0xFFEFE27A) bgRes = R.drawable.evbg_festivo;
                    else                          bgRes = R.drawable.evbg_eventos;
                    row.setInt(R.id.row_block, "setBackgroundResource", bgRes);
                    // Texto oscuro sobre las pastillas claras (finanzas/festivo), blanco en el resto.
                    boolean claraPast = (bgRes == R.drawable.evbg_finanzas) || (bgRes == R.drawable.evbg_festivo);
                    int txt = claraPast ? 0xFF332600 : 0xFFFFFFFF;
                    row.setTextColor(R.id.row_title, txt);
                    row.setTextColor(R.id.row_when, txt);
                }

                // Línea de cuándo (solo eventos): rango horario si hay fin, si no “when”.
                String when = o.optString("when", "");
                if (isEv) {
                    long eMs = parseMs(o.optString("end_at", ""), false);
                    // A range needs both times parsed and the end after the start; otherwise the
                    // stored "when" text stays. Only the end's am/pm is appended, e.g. 9:00 to
                    // 10:30 am gives "9:00 – 10:30 am".
                    if (ms > 0 && eMs > ms) {
                        String hi = hf.format(new Date(ms));
                        String hf2 = hf.format(new Date(eMs));
                        String ap = apf.format(new Date(eMs)).toLowerCase();
                        when = hi + " \u2013 " + hf2 + " " + ap;
                    }
                    row.setTextViewText(R.id.row_when, when);
                }

                // Intents de relleno por fila: completar (solo lista) y abrir.
                if (!isEv) {
                    // The done extras (id, rule defaulting to "none", at_local) merge into the
                    // template intent for WidgetTapActivity when row_done is tapped; event rows
                    // get no done target.
                    Intent fill = new Intent()
                        .putExtra("wact", "done")
                        .putExtra("rid", o.optString("id", ""))
                        .putExtra("rule", o.optString("rule", "none"))
                        .putExtra("at_local", o.optString("at_local", ""));
                    row.setOnClickFillInIntent(R.id.row_done, fill);
                }
                Intent openFill = new Intent()
                    .putExtra("wact", "open")
                    .putExtra("rid", o.optString("id", ""));
                // The band tap on either layout sends wact=open with the reminder id.
                row.setOnClickFillInIntent(R.id.row_band, openFill);
                return row;
            } catch (Exception e) {
                // A failed row still returns a blank list-layout row, so the list keeps as many
                // rows as getCount reports.
                return new RemoteViews(ctx.getPackageName(), R.layout.widget_row);
            }
        }
    }
}
