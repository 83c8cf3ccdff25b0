/*
 * Runs SyncEngine and NtfyService against the local server that Backend starts. Each test first
 * writes the server's data with data(), then stores the token with Backend.login, then syncs. The
 * tests check that server items reach the widget store and get alarms, and that tombstones, hide
 * overrides and server deletions keep items out. They also check that done actions reach the
 * server, that queued posts survive an offline server, and that a message on the ntfy topic ends
 * in a sync. widgetIds reads the widget_reminders preference, so it sees what sync stored rather
 * than what the widget drew.
 */
package com.pelmevex.recordatorios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Intent;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import static org.robolectric.Shadows.shadowOf;

public class SyncTest extends AppTestBase {
    static final long MIN = 60_000L;

    /**
     * Builds the whole server file. For example, data(rems, new JSONArray(), "r2") gives
     * {"reminders":[...],"events":[],"deleted":["r2"]}.
     */
    static String data(JSONArray reminders, JSONArray events, String... deleted) {
        return "{\"reminders\":" + reminders + ",\"events\":" + events + ",\"deleted\":" + new JSONArray(java.util.List.of(deleted)) + "}";
    }

    /** An event of the server that starts in 17 min, alert 15 min before. */
    static JSONObject event(String id, long now) throws Exception {
        // Date and time are written in America/Caracas time while now is an epoch instant, so the
        // server reads the same moment whatever the JVM's zone. HH:mm drops seconds, so the start
        // can be up to 59 s earlier than now + 17 min. With alertMin 15, the alert falls about 2
        // minutes from now.
        SimpleDateFormat d = new SimpleDateFormat("yyyy-MM-dd", Locale.US), t = new SimpleDateFormat("HH:mm", Locale.US);
        d.setTimeZone(TimeZone.getTimeZone("America/Caracas"));
        t.setTimeZone(TimeZone.getTimeZone("America/Caracas"));
        Date start = new Date(now + 17 * MIN);
        return new JSONObject().put("id", id).put("title", "Partido").put("date", d.format(start))
            .put("time", t.format(start)).put("alertMin", 15).put("dur", 60).put("kind", "arbitral");
    }

    Set<String> widgetIds() throws Exception {
        // A store that was never written counts as an empty list.
        JSONArray a = new JSONArray(RecApi.prefs(app).getString("widget_reminders", "[]"));
        java.util.HashSet<String> s = new java.util.HashSet<>();
        for (int i = 0; i < a.length(); i++) s.add(a.getJSONObject(i).getString("id"));
        return s;
    }

    @Test public void syncBringsRemindersAndEventIntoTheWidgetAndArmsThem() throws Exception {
        long now = System.currentTimeMillis();
        Backend.serve(data(new JSONArray().put(AlarmsTest.rem("r1", "none", now + 2 * MIN, ""))
            .put(AlarmsTest.rem("r2", "none", now + 3 * MIN, "")), new JSONArray().put(event("evt_1", now))));
        Backend.login(app);
        int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(RecWidgetProvider.class, R.layout.widget_recordatorios);
        // This run passes the token directly. The one-argument runOnce at 289 gets no token
        // argument.
        assertTrue(SyncEngine.runOnce(app, "prueba"));
        assertEquals(Set.of("r1", "r2", "evt_1"), widgetIds());
        String rows = Launcher.rows(app);
        assertTrue(rows, rows.contains("T r1") && rows.contains("T r2") && rows.contains("Partido"));
        // The count of 3 is the two reminders plus the event.
        assertEquals("HOY · 3", Launcher.text(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget), R.id.widget_count));
        assertEquals(Set.of("r1", "r2", "evt_1"), armed().keySet());
        Notification e = fire("evt_1");
        // The event's notification must stay up for more than 16 minutes. Its big view's second
        // line gives the end time, beginning "Termina ".
        assertTrue(e.getTimeoutAfter() > 16 * MIN);
        assertTrue(Launcher.text(e.bigContentView.apply(app, null), R.id.nt_l2).startsWith("Termina "));
        // evt_8 exists only in local storage, due in 9 minutes. The second sync must still arm it,
        // so a sync must not wipe locally stored events.
        RecApi.prefs(app).edit().putString("widget_ev_store", new JSONArray().put(new JSONObject().put("id", "evt_8")
            .put("title", "Local").put("status", "active").put("rule", "none").put("next_at", SyncEngine.isoOf(now + 9 * MIN))).toString()).commit();
        assertTrue(SyncEngine.runOnce(app));
        assertTrue(armed().containsKey("evt_8"));
    }

    @Test public void deletedTombedAndHiddenStayOut() throws Exception {
        long now = System.currentTimeMillis();
        JSONArray rems = new JSONArray();
        for (String id : new String[]{"r1", "r2", "r3", "r4", "r5", "r6"}) rems.put(AlarmsTest.rem(id, "none", now + 5 * MIN, ""));
        Backend.serve(data(rems, new JSONArray(), "r2"));
        Backend.login(app);
        JSONObject r4 = rems.getJSONObject(3), r5 = rems.getJSONObject(4);
        // r3's tombstone is fresh and keeps it out. r6's is 31 days old (31 × 24 × 60 × 60000 =
        // 2,678,400,000 ms) and no longer applies. r4's hide override carries r4's current
        // signature and keeps it hidden. r5's signature "active|otro||" differs from the server
        // copy, so r5 shows again. r2 is in the server's deleted list.
        app.getSharedPreferences("CapacitorStorage", 0).edit()
            .putString("rec_tomb", new JSONObject().put("r3", now).put("r6", now - 31L * 24 * 60 * MIN).toString())
            .putString("rec_ov", new JSONObject()
                .put("r4", new JSONObject().put("hide", true).put("ts", now).put("sig", SyncEngine.sigOf(r4)))
                .put("r5", new JSONObject().put("hide", true).put("ts", now).put("sig", "active|otro||")).toString())
            .commit();
        assertTrue(SyncEngine.runOnce(app));
        assertEquals(Set.of("r1", "r5", "r6"), widgetIds());
        assertEquals(Set.of("r1", "r5", "r6"), armed().keySet());
        // The server's deletion of r2 must also be recorded locally.
        assertTrue(AlarmScheduler.srvDeleted(app).contains("r2"));
    }

    @Test public void doneFromNotificationAndFromWidgetReachTheServer() throws Exception {
        long now = System.currentTimeMillis();
        Backend.serve(data(new JSONArray().put(AlarmsTest.rem("r1", "none", now + 2 * MIN, ""))
            .put(AlarmsTest.rem("r2", "none", now + 3 * MIN, "")), new JSONArray()));
        Backend.login(app);
        assertTrue(SyncEngine.runOnce(app));
        // Sends the first action of r1's notification; the wait below requires it to mark r1 done
        // on the server.
        fire("r1").actions[0].actionIntent.send();
        // A widget done tap for r2, a reminder with rule none and an empty at_local.
        Robolectric.buildActivity(WidgetTapActivity.class, new Intent(app, WidgetTapActivity.class)
            .putExtra("wact", "done").putExtra("rid", "r2").putExtra("rule", "none").putExtra("at_local", "")).create();
        // item returns null for an id it does not find, and the resulting exception counts as not
        // yet done.
        await(() -> { try {
            return Backend.item("reminders", "r1").getString("status").equals("done")
                && Backend.item("reminders", "r2").getString("status").equals("done");
        } catch (Exception e) { return false; } });
        // Once both are done on the server, the next sync leaves the widget store empty.
        assertTrue(SyncEngine.runOnce(app));
        assertEquals(Set.of(), widgetIds());
    }

    @Test public void offlinePostsStayQueuedAndGoOutOnTheNextFlushA404IsDropped() throws Exception {
        Backend.serve(data(new JSONArray().put(AlarmsTest.rem("r1", "none", System.currentTimeMillis() + 5 * MIN, "")), new JSONArray()));
        Backend.login(app);
        // Stops the server so that both queued posts fail and runOnce returns false with the queue
        // still holding 2.
        Backend.stop();
        RecApi.enqueue(app, "POST", "reminders/r1/done", null);
        RecApi.enqueue(app, "POST", "reminders/nadie/done", null);
        assertFalse(SyncEngine.runOnce(app));
        assertEquals(2, new JSONArray(RecApi.prefs(app).getString(RecApi.QUEUE_KEY, "[]")).length());
        // Restarts the server on the data it last held, which still has r1 active.
        Backend.serve(Backend.data().toString());
        assertTrue(SyncEngine.runOnce(app));
        assertEquals("[]", RecApi.prefs(app).getString(RecApi.QUEUE_KEY, "[]"));
        assertEquals("done", Backend.item("reminders", "r1").getString("status"));
        // The unknown reminder's 404 is not kept in the queue; it is dropped and logged in
        // diag_drop, so the queue still ends empty.
        assertTrue(RecApi.prefs(app).getString("diag_drop", "").startsWith("POST reminders/nadie/done HTTP 404"));
    }

    @Test public void aPushMessageEndsInASyncAndStatusReportsTheService() throws Exception {
        long now = System.currentTimeMillis();
        Backend.serve(data(new JSONArray(), new JSONArray()));
        Backend.login(app);
        // The service is started directly. st_conn > 0 is used as the sign that its connection is
        // up before anything is pushed.
        ServiceController<NtfyService> svc = Robolectric.buildService(NtfyService.class).create().startCommand(0, 1);
        try {
            await(() -> RecApi.prefs(app).getLong("st_conn", 0) > 0);
            // The server data changes before the push, so the sync the push triggers finds r9.
            Backend.serve(data(new JSONArray().put(AlarmsTest.rem("r9", "none", now + 4 * MIN, "")), new JSONArray()));
            HttpURLConnection h = (HttpURLConnection) new URL(NtfyService.TOPIC).openConnection();
            h.setRequestMethod("POST");
            h.setDoOutput(true);
            h.getOutputStream().write("cambio".getBytes());
            assertEquals(200, h.getResponseCode());
            await(() -> RecApi.prefs(app).getLong("st_aviso", 0) > 0);
            assertEquals(Set.of("r9"), widgetIds());
            // diag_sync_origin begins with the origin name, so "ws-aviso" shows the sync came from
            // the push.
            assertEquals("ws-aviso", RecApi.prefs(app).getString("diag_sync_origin", "").split(" ")[0]);

            launch();
            // Asks through the page bridge, as the web layer would, for RecSync's getSyncStatus.
            // The answer's data must report the service running with all three timestamps set.
            JSONObject st = page("RecSync", "getSyncStatus", "{}").getJSONObject("data");
            assertTrue(st.getBoolean("running"));
            assertTrue(st.getLong("st_svc") > 0 && st.getLong("st_conn") > 0 && st.getLong("st_sync") > 0);
        } finally { svc.destroy(); }
        assertFalse(NtfyService.running);
    }
}
