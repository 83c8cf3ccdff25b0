package com.pelmevex.recordatorios;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** Puente transparente para los taps del widget: confirma (done) o abre la app en el recordatorio, y se cierra. */
public class WidgetTapActivity extends Activity {
    static final String A_DONE = "done", A_OPEN = "open";
    /** Enrutador puro: rid+acción válidos → A_DONE/A_OPEN; cualquier otra cosa → "none". */
    static String route(String wact, String rid) {
        // A missing or empty rid gives "none" whatever the action.
        if (rid == null || rid.isEmpty()) return "none";
        if (A_DONE.equals(wact)) return "done";
        if (A_OPEN.equals(wact)) return "open";
        return "none";
    }
    /**
     * Only relays the tap. finish() always runs, even after a throw.
     */
    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        try {
            Intent in = getIntent();
            String rid = in.getStringExtra("rid"), wact = in.getStringExtra("wact");
            // La acción llega por extra (wact), no por action
            String route = route(wact, rid);
            // rule and at_local are forwarded as received. WidgetDoneReceiver turns null into
            // "none" and "".
            if (A_DONE.equals(route)) {
                // broadcast EXPLÍCITO al receptor interno
                sendBroadcast(new Intent(this, WidgetDoneReceiver.class).setAction(WidgetDoneReceiver.ACTION)
                    .putExtra("rid", rid).putExtra("rule", in.getStringExtra("rule"))
                    .putExtra("at_local", in.getStringExtra("at_local")));
            } else if (A_OPEN.equals(route)) {
                // ABRIR la app con open_rid
                Intent open = new Intent(this, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("open_rid", rid);
                // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity instead of stacking a
                // new one.
                startActivity(open);
            }
        } catch (Throwable t) { /* nunca crashear: esto es el camino del done */ }
        finish();
    }
}
