package com.pelmevex.recordatorios;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.impl.WorkManagerImpl;

import com.getcapacitor.Bridge;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Fresh app state for each test: the app's own statics outlive Robolectric's reset. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    Application app;

    @Before public void freshApp() {
        RecApi.appCtx = null;
        app = RuntimeEnvironment.getApplication();
    }

    @After public void dropWorkManager() throws Exception {
        // a sync still running would land in the next test
        if (WorkManager.isInitialized()) await(() -> { try {
            return WorkManager.getInstance(app).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.RUNNING)).get().isEmpty();
        } catch (Exception e) { return false; } });
        for (String f : new String[]{"sDefaultInstance", "sDelegatedInstance"}) {
            java.lang.reflect.Field x = WorkManagerImpl.class.getDeclaredField(f);
            x.setAccessible(true);
            x.set(null, null);
        }
    }

    MainActivity launch() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    /** Calls a plugin method the way the page does; returns what the page is answered. */
    static JSONObject page(String plugin, String method, String options) throws Exception {
        ((Bridge) shadowOf(MainActivity.webRef).getJavascriptInterface("androidBridge")).postMessage(
            "{\"pluginId\":\"" + plugin + "\",\"methodName\":\"" + method + "\",\"callbackId\":\"7\",\"options\":" + options + "}");
        shadowOf(Looper.getMainLooper()).idle();
        return answer();
    }

    /** What the page was last answered, if anything. */
    static JSONObject answer() throws Exception {
        String js = shadowOf(MainActivity.webRef).getLastEvaluatedJavascript();
        return js == null ? null : new JSONObject(js.substring(js.indexOf("fromNative(") + 11, js.lastIndexOf(")")));
    }

    ShadowAlarmManager alarms() { return shadowOf(app.getSystemService(AlarmManager.class)); }

    /** Armed fire alarms by reminder id. */
    Map<String, ScheduledAlarm> armed() {
        Map<String, ScheduledAlarm> m = new HashMap<>();
        for (ScheduledAlarm a : alarms().getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            if (AlarmReceiver.A_FIRE.equals(i.getAction())) m.put(i.getStringExtra("rid"), a);
        }
        return m;
    }

    /** Lets the alarm of this id go off and returns the notification it posts. */
    Notification fire(String id) {
        alarms().fireAlarm(armed().get(id));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(AlarmScheduler.notifId(id));
    }

    /** Runs the main looper until cond holds (background threads included), at most 15 s. */
    static void await(BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(50);
        }
    }
}
