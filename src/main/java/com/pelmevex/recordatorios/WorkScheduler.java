package com.pelmevex.recordatorios;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

/** Sincronización de respaldo con WorkManager (SyncWorker): periódica y puntual. */
public final class WorkScheduler {
    private WorkScheduler() {}

    // El manifest no trae el proveedor de arranque de WorkManager: se inicializa aquí.
    private static synchronized WorkManager wm(Context c) {
        Context a = c.getApplicationContext();
        if (!WorkManager.isInitialized()) WorkManager.initialize(a, new Configuration.Builder().build());
        return WorkManager.getInstance(a);
    }

    /** Ciclo periódico (15 min), uno solo aunque se pida muchas veces. */
    static void ensure(Context c) {
        wm(c).enqueueUniquePeriodicWork("rec_sync", ExistingPeriodicWorkPolicy.KEEP,
            new PeriodicWorkRequest.Builder(SyncWorker.class, 15, TimeUnit.MINUTES).build());
    }

    /** Un ciclo ya; reemplaza al puntual que estuviera pendiente. */
    static void once(Context c) {
        wm(c).enqueueUniqueWork("rec_sync_once", ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequest.from(SyncWorker.class));
    }
}
