package com.pelmevex.recordatorios;

import android.content.Context;
import android.content.pm.PackageManager;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reparto con la app hermana "com.pelmevex.recordatorios.rec". */
public class Hermano {
    /** Con la hermana instalada devuelve la lista tal cual; sin ella, quita
     *  las entradas marcadas "__event". */
    public static JSONArray filtrar(Context ctx, JSONArray full) {
        // When the sister app is installed, the same instance is returned, even if it is null.
        if (instalado(ctx)) return full;
        JSONArray out = new JSONArray();
        if (full == null) return out;
        for (int i = 0, n = full.length(); i < n; i++) {
            JSONObject o = full.optJSONObject(i);
            // Entries that are not objects are dropped along with the "__event" ones.
            if (o != null && !o.optBoolean("__event")) out.put(o);
        }
        return out;
    }

    /** ¿Está la app hermana instalada? */
    public static boolean instalado(Context ctx) {
        try {
            // Throws NameNotFoundException when the package is absent.
            ctx.getPackageManager().getPackageInfo("com.pelmevex.recordatorios.rec", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
