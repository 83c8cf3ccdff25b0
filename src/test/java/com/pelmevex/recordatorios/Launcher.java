/*
 * Drives the whole app for a span of real time. After opening the launcher entry and adding the
 * widget, each pass of the loop does four things: it runs the NtfyService starts that were queued,
 * fires the alarms whose time has passed, advances the main looper by one second, then prints any
 * notification or widget text it has not printed yet. Notifications are tracked by object
 * identity, and the widget text is compared with the last print, so unchanged state prints once.
 * rows() and text() read the widget back the way a host would, and SyncTest and WidgetTest reuse
 * them.
 */
package com.pelmevex.recordatorios;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import java.time.Duration;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The app's start, with Robolectric as the phone (see README): opens MainActivity through the
 * launcher entry, puts the "Hoy" widget on a home screen, then for rec.seconds lets time pass,
 * runs the services the app starts, delivers the alarms that fall due and prints every
 * notification posted and the widget's rows. rec.base, rec.ntfy and rec.token are the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The token comes from rec.token and is empty if that property is unset. It is stored
        // under the same CapacitorStorage key that Backend.login writes.
        app.getSharedPreferences("CapacitorStorage", 0).edit()
            .putString("rec_api_token", System.getProperty("rec.token", "")).commit();
        // the phone plays any sound it is given
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The activity is resolved through the package manager rather than named, so the printed
        // name is the entry the launcher shows at this moment. If several entries are enabled,
        // get(0) takes the first; if none is, get(0) throws.
        Intent entry = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo icon = app.getPackageManager().queryIntentActivities(entry, 0).get(0);
        entry.setComponent(new ComponentName(app, icon.activityInfo.name));
        Robolectric.buildActivity(MainActivity.class, entry).setup();
        System.out.println("[lanzador] abierta " + icon.activityInfo.name);
        int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(RecWidgetProvider.class, R.layout.widget_recordatorios);

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(android.app.AlarmManager.class));
        // The set compares by reference, so a Notification object already printed is skipped on
        // later passes even though getAllNotifications returns it again.
        Set<Notification> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        ServiceController<NtfyService> ntfy = null;
        String shown = "";
        // rec.seconds defaults to 60, giving end = now + 60000 ms. Each pass sleeps one second, so
        // that is at most about 60 passes.
        long end = System.currentTimeMillis() + 1000L * Long.getLong("rec.seconds", 60);
        while (System.currentTimeMillis() < end) {
            // Robolectric only records started services and does not run them, so this loop drains
            // the queue. Intents for any other service are dropped. One controller is created on
            // the first NtfyService start and reused, so later starts reach the same instance, as
            // repeated startService calls would.
            for (Intent svc; (svc = shadowOf(app).getNextStartedService()) != null; ) {
                if (!NtfyService.class.getName().equals(svc.getComponent().getClassName())) continue;
                if (ntfy == null) ntfy = Robolectric.buildService(NtfyService.class, svc).create();
                ntfy.withIntent(svc).startCommand(0, 1);
            }
            // Robolectric never fires alarms on its own. Each pass fires those whose trigger time
            // is at or before the wall clock.
            for (ScheduledAlarm a : alarms.getScheduledAlarms())
                if (a.getTriggerAtMs() <= System.currentTimeMillis()) alarms.fireAlarm(a);
            // Runs the main-looper tasks posted up to one second ahead, so work queued by the
            // activity, services and receivers is done before notifications and the widget are
            // read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications())
                if (seen.add(n)) System.out.println("[notificación] " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            // The widget's state is its count text plus its rendered rows, printed only when
            // either changes.
            String now = text(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget), R.id.widget_count) + "\n" + rows(app);
            if (!now.equals(shown)) System.out.print("[widget] " + (shown = now));
            Thread.sleep(1000);
        }
        // Destroying the controller runs the service's onDestroy before the runner ends.
        if (ntfy != null) ntfy.destroy();
    }

    /** The widget's list as its host shows it: one line per row from RecWidgetService. */
    static String rows(Application app) {
        // A fresh service and factory are built on every call. onDataSetChanged must run before
        // getCount, so that the count and rows reflect the stored data at this moment.
        RemoteViewsService.RemoteViewsFactory f =
            Robolectric.buildService(RecWidgetService.class).create().get().onGetViewFactory(new Intent());
        f.onDataSetChanged();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < f.getCount(); i++) {
            View v = f.getViewAt(i).apply(app, new FrameLayout(app));
            // Each row becomes two spaces, time, a space, am/pm, two spaces, then the title. A row
            // whose layout has row_when adds it in parentheses, which is how WidgetTest tells the
            // event row ("Cumple (") from reminder rows.
            b.append("  ").append(text(v, R.id.row_time)).append(' ').append(text(v, R.id.row_ampm))
                .append("  ").append(text(v, R.id.row_title));
            if (v.findViewById(R.id.row_when) != null) b.append(" (").append(text(v, R.id.row_when)).append(')');
            b.append('\n');
        }
        return b.toString();
    }

    /**
     * An id absent from the view makes getText throw NullPointerException. A null text prints as
     * "null".
     */
    static String text(View v, int id) { return String.valueOf(((TextView) v.findViewById(id)).getText()); }
}
