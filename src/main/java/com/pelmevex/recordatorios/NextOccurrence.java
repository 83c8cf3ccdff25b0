package com.pelmevex.recordatorios;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/** Próxima vuelta de una serie: at_local (hora de pared de Caracas) más N días,
 *  semanas, meses o años, la primera estrictamente después de nowMs. */
public final class NextOccurrence {
    private NextOccurrence() {}

    /** null con la regla "none", una regla desconocida o un at_local ilegible. */
    static Long next(String atLocal, String rule, long nowMs) {
        int field, approxDays;
        if ("daily".equals(rule)) { field = Calendar.DAY_OF_MONTH; approxDays = 1; }
        else if ("weekly".equals(rule)) { field = Calendar.WEEK_OF_YEAR; approxDays = 7; }
        else if ("monthly".equals(rule)) { field = Calendar.MONTH; approxDays = 31; }
        else if ("yearly".equals(rule)) { field = Calendar.YEAR; approxDays = 366; }
        else return null;
        long base;
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("America/Caracas"));
            base = f.parse(atLocal.length() > 16 ? atLocal.substring(0, 16) : atLocal).getTime();
        } catch (Exception e) { return null; }
        // Cada vuelta se cuenta desde at_local (no desde la anterior), así el 31 de
        // enero mensual da 28/29 de febrero y vuelve al 31 de marzo.
        long k = Math.max(0, (nowMs - base) / (approxDays * 86400000L) - 1);
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("America/Caracas"), Locale.US);
        while (true) {
            c.setTimeInMillis(base);
            c.add(field, (int) k);
            if (c.getTimeInMillis() > nowMs) return c.getTimeInMillis();
            k++;
        }
    }
}
