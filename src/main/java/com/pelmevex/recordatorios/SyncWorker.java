package com.pelmevex.recordatorios;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class SyncWorker extends Worker {
  public SyncWorker(Context c, WorkerParameters p) { super(c, p); }

  @Override public Result doWork() {
    Context c = getApplicationContext();
    // Runs before the sync, so the day icon is refreshed even when the sync fails.
    IconoDia.sync(c);
    // Ciclo de respaldo con etiqueta de origen; si falla, se reintenta.
    return SyncEngine.runOnce(c, "respaldo") ? Result.success() : Result.retry();
  }
}
