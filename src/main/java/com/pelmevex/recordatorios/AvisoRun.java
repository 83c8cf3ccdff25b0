package com.pelmevex.recordatorios;

import android.content.Context;

public class AvisoRun implements Runnable {
        private final Context ctx; private final int gen;
        public AvisoRun(Context c, int g) { ctx = c; gen = g; }
        @Override public void run() {
            // ~1.2 s de margen antes de actuar
            try { Thread.sleep(1200); } catch (Exception ignored) {}
            // Sincroniza solo si el aviso `gen` sigue siendo el vigente.
            if (NtfyService.avisoVigente(gen)) {
                try { SyncEngine.runOnce(ctx, "ws-aviso"); } catch (Exception ignored) {}
            }
            // The refresh and both stamps happen whether or not a sync ran.
            RecWidgetProvider.refreshAll(ctx);
            // Huellas del último aviso y del último ping.
            NtfyService.stamp(ctx, "st_aviso");
            NtfyService.stamp(ctx, "st_ping");
        }
}
