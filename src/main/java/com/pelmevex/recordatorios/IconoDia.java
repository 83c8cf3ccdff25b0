package com.pelmevex.recordatorios;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.Calendar;

/**
 * Ícono de la app que cambia con el día: cada fecha es un componente alias
 * "com.pelmevex.recordatorios.DiaMMDD" que se enciende o apaga.
 */
public final class IconoDia {
    /** Enciende o apaga "com.pelmevex.recordatorios.Dia" + MMDD (4 dígitos). */
    private static void pon(Context ctx, int mmdd, boolean on) {
        try {
            PackageManager pm = ctx.getPackageManager();
            StringBuilder sb = new StringBuilder("com.pelmevex.recordatorios.Dia");
            // Pads to 4 digits: 105 (5 January) becomes "Dia0105", and 1209 stays "Dia1209".
            if (mmdd < 1000) sb.append("0");
            if (mmdd < 100) sb.append("0");
            if (mmdd < 10) sb.append("0");
            sb.append(mmdd);
            pm.setComponentEnabledSetting(
                new ComponentName(ctx.getPackageName(), sb.toString()),
                on ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                   : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
        } catch (Throwable ignored) {}
    }

    /** Al cambiar el día: enciende el de hoy y apaga el último encendido.
     *  Idempotente durante el día (el último día vive en SharedPreferences). */
    public static void sync(Context ctx) {
        try {
            Calendar c = Calendar.getInstance();
            // MONTH is 0-based, so 9 December gives 12*100+9 = 1209.
            int cual = (c.get(Calendar.MONTH) + 1) * 100
                + c.get(Calendar.DAY_OF_MONTH);
            SharedPreferences s = ctx.getSharedPreferences("icono_dia",
                Context.MODE_PRIVATE);
            int last = s.getInt("ultimo", -1);
            if (last == cual) return;
            // On the first run Dia1209 is treated as the previous alias. If today is 1209, it is
            // left on.
            if (last < 0) last = 1209; // primera vez: se apaga Dia1209
            // primero encender el de hoy, después apagar el anterior
            pon(ctx, cual, true);
            if (last > 0 && last != cual) pon(ctx, last, false);
            SharedPreferences.Editor ed = s.edit();
            ed.putInt("ultimo", cual);
            // The day is stored only after both switches, so if it is not saved the next call
            // repeats them.
            ed.commit(); // síncrono
        } catch (Throwable ignored) {}
    }

}
