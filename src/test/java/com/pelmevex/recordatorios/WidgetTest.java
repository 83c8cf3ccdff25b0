/*
 * Checks the widget fed from local data without a server. SyncEngine.applyLocal or the
 * widget_reminders preference supplies the items, and Robolectric's widget shadow shows the header
 * count, the "+ N más" line, rendered rows and where each tap goes. theTickDropsAnEventThatEnded
 * finds the tick alarm that RecWidgetProvider.refreshAll arms, fires it after an event's end_at
 * has passed, and expects the count to drop.
 */
package com.pelmevex.recordatorios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class WidgetTest extends AppTestBase {
    static final long MIN = 60_000L;

    int widget() { return shadowOf(AppWidgetManager.getInstance(app)).createWidget(RecWidgetProvider.class, R.layout.widget_recordatorios); }

    View view(int widget) { return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget); }

    @Test public void showsFiveRowsAndMoreAndEachTapGoesWhereItShould() throws Exception {
        long now = System.currentTimeMillis();
        JSONArray all = new JSONArray().put(new JSONObject().put("id", "evt_2").put("title", "Cumple").put("status", "active")
            .put("rule", "none").put("next_at", SyncEngine.isoOf(now + MIN)).put("end_at", SyncEngine.isoOf(now + 61 * MIN))
            .put("kind", "eventos").put("__event", true));
        // The event is due in 1 minute and r1 to r6 in 2 to 7 minutes, seven items in all.
        for (int i = 1; i <= 6; i++) all.put(AlarmsTest.rem("r" + i, "none", now + (i + 1) * MIN, ""));
        int w = widget();
        SyncEngine.applyLocal(app, all);
        View v = view(w);
        // Of the seven items, five get rows and the other two go into "+ 2 más". The rows are the
        // event and r1 to r4, not r5, so the earliest-due items are the ones shown.
        assertEquals("HOY · 5", Launcher.text(v, R.id.widget_count));
        assertEquals("+ 2 más", Launcher.text(v, R.id.widget_more));
        assertEquals(View.VISIBLE, v.findViewById(R.id.widget_more).getVisibility());
        String rows = Launcher.rows(app);
        assertTrue(rows, rows.contains("Cumple (") && rows.contains("T r4") && !rows.contains("T r5"));

        // The plus button must open MainActivity with newChooser set.
        v.findViewById(R.id.widget_plus).performClick();
        Intent plus = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), plus.getComponent().getClassName());
        assertTrue(plus.getBooleanExtra("newChooser", false));

        // An open tap must start an activity carrying the reminder id as open_rid.
        Robolectric.buildActivity(WidgetTapActivity.class, new Intent().putExtra("wact", "open").putExtra("rid", "r1")).create();
        assertEquals("r1", shadowOf(app).getNextStartedActivity().getStringExtra("open_rid"));

        // A done tap must queue the done post, remove r1 from widget_reminders and write an
        // override for r1 into rec_ov. The queue is stored as JSON, where org.json writes "/" as
        // "\/", hence the search for r1\/done.
        Robolectric.buildActivity(WidgetTapActivity.class, new Intent()
            .putExtra("wact", "done").putExtra("rid", "r1").putExtra("rule", "none").putExtra("at_local", "")).create();
        await(() -> RecApi.prefs(app).getString(RecApi.QUEUE_KEY, "").contains("r1\\/done"));
        assertFalse(RecApi.prefs(app).getString("widget_reminders", "").contains("\"r1\""));
        assertTrue(new JSONObject(app.getSharedPreferences("CapacitorStorage", 0).getString("rec_ov", "{}")).has("r1"));
    }

    @Test public void theTickDropsAnEventThatEnded() throws Exception {
        long now = System.currentTimeMillis();
        // Written straight to the store: an event ending 3 s after now, and a reminder with no
        // time.
        RecApi.prefs(app).edit().putString("widget_reminders", new JSONArray()
            .put(new JSONObject().put("id", "evt_3").put("tipo", "ev").put("title", "Reunión").put("end_at", SyncEngine.isoOf(now + 3000)))
            .put(new JSONObject().put("id", "r1").put("title", "Llamar")).toString()).commit();
        int w = widget();
        RecWidgetProvider.refreshAll(app);
        assertEquals("HOY · 2", Launcher.text(view(w), R.id.widget_count));
        ScheduledAlarm tick = null;
        // The tick is the alarm whose PendingIntent targets WidgetTickReceiver. If refreshAll
        // armed none, tick stays null and the next line throws.
        for (ScheduledAlarm a : alarms().getScheduledAlarms())
            if (WidgetTickReceiver.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) tick = a;
        // Waits by wall clock until the tick is due, then fires it and idles the main looper so
        // the receiver's work finishes before the count is read.
        Thread.sleep(Math.max(0, tick.getTriggerAtMs() - System.currentTimeMillis()));
        alarms().fireAlarm(tick);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("HOY · 1", Launcher.text(view(w), R.id.widget_count));
    }
}
