/*
 * Robolectric tests for how reminders and events are armed and fired, the notification each kind
 * posts, and what the snooze and done buttons re-arm, queue or send. They also cover re-arming
 * after boot, after a package update and through the watchdog, plus the recurrence arithmetic of
 * NextOccurrence and SnoozeGuard's drop rule. The helpers build reminder JSON, format times as
 * Caracas wall clock the way at_local is written, and list the pending POST queue stored in
 * preferences.
 */
package com.pelmevex.recordatorios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.robolectric.Shadows.shadowOf;

public class AlarmsTest extends AppTestBase {
    static final long MIN = 60_000L;

    /**
     * Builds an active reminder with the fields the scheduler reads. next_at goes through
     * SyncEngine.isoOf, and tests change status afterwards with another put.
     */
    static JSONObject rem(String id, String rule, long nextAt, String atLocal) throws Exception {
        return new JSONObject().put("id", id).put("title", "T " + id).put("note", "nota").put("kind", "personal")
            .put("rule", rule).put("status", "active").put("next_at", SyncEngine.isoOf(nextAt)).put("at_local", atLocal);
    }

    /**
     * Minute-precision Caracas wall clock, the same pattern and zone NextOccurrence parses, so an
     * at_local made here round-trips through next.
     */
    static String caracas(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("America/Caracas"));
        return f.format(new Date(ms));
    }

    /** The pending POSTs as "path body". */
    static String queue(android.content.Context c) {
        try {
            // A missing queue reads as "[]" and yields an empty string. An entry with no body
            // prints "null", which is why the double-tap assertion expects "fired null".
            JSONArray q = new JSONArray(RecApi.prefs(c).getString(RecApi.QUEUE_KEY, "[]"));
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < q.length(); i++) b.append(q.getJSONObject(i).getString("path")).append(' ').append(q.getJSONObject(i).opt("body")).append('\n');
            return b.toString();
        } catch (Exception e) { throw new AssertionError(e); }
    }

    @Test public void scheduleAlarmsArmsEachAndFiresItsCardAndTheOneThatLeftStaysSilent() throws Exception {
        // Truncated to whole seconds so the exact trigger-time equality still holds after next_at
        // has been written as an ISO string.
        long now = System.currentTimeMillis() / 1000 * 1000;
        JSONArray list = new JSONArray().put(rem("r1", "none", now + 60 * MIN, ""))
            .put(rem("r2", "none", now + 90 * MIN, "")).put(rem("evt_9", "none", now + 30 * MIN, ""));
        launch();
        JSONObject answer = page("RecSync", "scheduleAlarms", new JSONObject().put("json", list.toString()).toString());
        assertTrue(answer.toString(), answer.getBoolean("success"));
        // The evt_ item is armed in the same call as the plain reminders.
        assertEquals(Set.of("r1", "r2", "evt_9"), armed().keySet());
        assertEquals(now + 60 * MIN, armed().get("r1").getTriggerAtMs());

        // A reminder posts the notif_rem layout with "+10 min" as its second action; an event
        // posts notif_event on an eventos_v5 channel with "+1 h" as its third.
        Notification n = fire("r1");
        assertEquals(R.layout.notif_rem, n.contentView.getLayoutId());
        assertEquals("\ud83d\udd14 T r1", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("+10 min", n.actions[1].title.toString());
        Notification e = fire("evt_9");
        assertEquals(R.layout.notif_event, e.contentView.getLayoutId());
        assertTrue(e.getChannelId().startsWith("eventos_v5"));
        assertEquals("+1 h", e.actions[2].title.toString());

        // r2 is removed and the list sent again. When r2's alarm goes off, it posts nothing and
        // diag_orphan begins with its id.
        list.remove(1);
        page("RecSync", "scheduleAlarms", new JSONObject().put("json", list.toString()).toString());
        assertNull(fire("r2"));
        assertTrue(RecApi.prefs(app).getString("diag_orphan", "").startsWith("r2 "));
    }

    @Test public void testAlarmArmsZztestFifteenSecondsAheadWithPlainText() throws Exception {
        launch();
        long before = System.currentTimeMillis();
        JSONObject answer = page("RecSync", "testAlarm", "{}");
        long when = answer.getJSONObject("data").getLong("when");
        // The window of 15 to 17 s allows for the delay between reading the clock and arming.
        assertTrue(when >= before + 15000 && when < before + 17000);
        assertEquals(when, armed().get("zztest").getTriggerAtMs());
        Notification n = fire("zztest");
        // The test alarm uses plain text with no custom layout.
        assertNull(n.contentView);
        assertEquals("\ud83d\udd14 Prueba local", n.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test public void dailySeriesReArmsNextDayWhenFiredAndItsDoneCarriesNx() throws Exception {
        long now = System.currentTimeMillis();
        // at is one minute or more in the past, so the daily next turn is base plus one day, at
        // most 24 h minus a minute from now.
        String at = caracas(now - MIN);
        long next = NextOccurrence.next(at, "daily", now);
        // The first firing is one second away whatever at says; after it fires, the series re-arms
        // at next.
        AlarmScheduler.scheduleOne(app, "s1", "Agua", "", "daily", at, now + 1000);
        Notification n = fire("s1");
        assertEquals(next, armed().get("s1").getTriggerAtMs());
        assertTrue(next > now && next - now <= 24 * 60 * MIN);

        app.getSystemService(AlarmManager.class).cancel(armed().get("s1").operation);   // "Listo" arms it again
        n.actions[0].actionIntent.send();
        await(() -> queue(app).contains("reminders/s1/done"));
        // The done body carries rule, at_local and nx, the next turn's ISO time cut to 19
        // characters, that is, to the second.
        assertTrue(queue(app), queue(app).contains("reminders/s1/done {\"rule\":\"daily\",\"at_local\":\"" + at
            + "\",\"nx\":\"" + SyncEngine.isoOf(next).substring(0, 19)));
        await(() -> armed().containsKey("s1"));
        assertEquals(next, armed().get("s1").getTriggerAtMs());
    }

    @Test public void snoozeButtonsReArmAndReportEachKindItsOwnWay() throws Exception {
        Backend.serve("{\"reminders\":[],\"events\":[{\"id\":\"evt_5\",\"title\":\"Cena\",\"date\":\"2030-01-01\"}],\"deleted\":[]}");
        long now = System.currentTimeMillis() / 1000 * 1000;
        JSONArray list = new JSONArray();
        // One id of each kind: plain, tmp_ and evt_.
        for (String id : new String[]{"r7", "tmp_3", "evt_5"}) list.put(rem(id, "none", now + MIN, ""));
        AlarmScheduler.scheduleAll(app, list);
        Notification r = fire("r7"), t = fire("tmp_3"), e = fire("evt_5");

        r.actions[1].actionIntent.send();    // +10 min, queued for the server (no token yet)
        t.actions[2].actionIntent.send();    // +30 min, local only
        await(() -> armed().containsKey("r7") && armed().containsKey("tmp_3"));
        assertEquals(now + 10 * MIN, armed().get("r7").getTriggerAtMs(), 5000);
        assertFalse(queue(app).contains("tmp_3/snooze"));
        // r7 is queued with a minutes body, while tmp_3's snooze is never queued because it is
        // local only.
        assertTrue(queue(app).contains("{\"minutes\":10,"));

        Backend.login(app);
        // After login a full sync runs; tmp_3 is unknown to the server, yet its local snooze and
        // title survive.
        assertTrue(SyncEngine.runOnce(app));   // the server doesn't know tmp_3: its local snooze lives on
        assertEquals(now + 30 * MIN, armed().get("tmp_3").getTriggerAtMs(), 5000);
        assertEquals("\ud83d\udd14 T tmp_3", fire("tmp_3").extras.getString(Notification.EXTRA_TITLE));
        e.actions[1].actionIntent.send();    // events: +30 min, sent with PushEv
        await(() -> { try { return Backend.item("events", "evt_5").has("snoozeUntil"); } catch (Exception x) { return false; } });
        assertEquals(now + 30 * MIN, Backend.item("events", "evt_5").getLong("snoozeUntil"), 5000);
        assertEquals(now + 30 * MIN, armed().get("evt_5").getTriggerAtMs(), 5000);

        e.actions[0].actionIntent.send();    // done
        await(() -> { try { return Backend.item("events", "evt_5").optBoolean("done"); } catch (Exception x) { return false; } });
        // Pressing done on an event also records it in the local done set.
        assertTrue(AlarmScheduler.isEvDone(app, "evt_5"));
    }

    @Test public void bootAndUpdateReArmTheStoredAlarmsAndTheWatchdogKeepsTheServiceUp() throws Exception {
        long now = System.currentTimeMillis() / 1000 * 1000;
        AlarmScheduler.scheduleAll(app, new JSONArray().put(rem("r1", "none", now + 60 * MIN, "")).put(rem("r2", "none", now + 70 * MIN, "")));
        AlarmManager am = app.getSystemService(AlarmManager.class);
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            // Every alarm is cancelled before each broadcast, so the two that reappear must have
            // been re-armed from stored state.
            for (var a : armed().values()) am.cancel(a.operation);
            app.sendBroadcast(new Intent(action));
            await(() -> armed().size() == 2);
            assertEquals(now + 70 * MIN, armed().get("r2").getTriggerAtMs());
            assertEquals(NtfyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        }
        assertTrue(RecApi.prefs(app).getLong("diag_boot_at", 0) > 0 && RecApi.prefs(app).getLong("diag_upd_at", 0) > 0);
        shadowOf(app).clearStartedServices();
        // The watchdog broadcast stamps st_dog and starts NtfyService again.
        app.sendBroadcast(new Intent(Watchdog.ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(RecApi.prefs(app).getLong("st_dog", 0) > 0);
        assertEquals(NtfyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test public void pastDoneAndServerDeletedAreNotArmedAFiredSeriesIsAtItsNextTurn() throws Exception {
        long now = System.currentTimeMillis() / 1000 * 1000;
        AlarmScheduler.markEvDone(app, "evt_1");
        AlarmScheduler.addSrvDeleted(app, new JSONArray().put("r3"));
        String at = caracas(now - MIN);
        AlarmScheduler.scheduleAll(app, new JSONArray().put(rem("r1", "none", now - MIN, ""))
            .put(rem("evt_1", "none", now + MIN, "")).put(rem("r3", "none", now + MIN, ""))
            .put(rem("r4", "none", now + MIN, "")).put(rem("s5", "daily", now - MIN, at).put("status", "fired"))
            .put(rem("r6", "none", now + MIN, "").put("status", "fired")));
        // Skipped: r1 (a past one-shot), evt_1 (marked done), r3 (deleted on the server) and r6
        // (an already fired one-shot). s5, though fired, is a daily series and is armed at its
        // next turn. diag_armed_n counts both armed items.
        assertEquals(Set.of("r4", "s5"), armed().keySet());
        assertEquals((long) NextOccurrence.next(at, "daily", now), armed().get("s5").getTriggerAtMs());
        assertEquals(2, RecApi.prefs(app).getInt("diag_armed_n", 0));
    }

    @Test public void rules() throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("America/Caracas"));
        long jan31 = f.parse("2028-01-31T09:00").getTime();
        // now equals the base, and the result must be strictly later, so daily gives 1 February.
        assertEquals(f.parse("2028-02-01T09:00").getTime(), (long) NextOccurrence.next("2028-01-31T09:00", "daily", jan31));
        assertEquals(f.parse("2028-02-07T09:00").getTime(), (long) NextOccurrence.next("2028-01-31T09:00", "weekly", jan31 + 1));
        // A monthly series from 31 January clamps to 29 February in the leap year 2028.
        assertEquals(f.parse("2028-02-29T09:00").getTime(), (long) NextOccurrence.next("2028-01-31T09:00", "monthly", jan31));
        // At 29 February itself: k starts at 0, Jan 31 is not later, Feb 29 is equal, so k=2 gives
        // 31 March, counted from the base.
        assertEquals(f.parse("2028-03-31T09:00").getTime(), (long) NextOccurrence.next("2028-01-31T09:00", "monthly", f.parse("2028-02-29T09:00").getTime()));
        // A yearly series from 29 February falls back to 28 February in a non-leap year.
        assertEquals(f.parse("2029-02-28T09:00").getTime(), (long) NextOccurrence.next("2028-02-29T09:00", "yearly", f.parse("2028-03-01T00:00").getTime()));
        // Just before the base, the base itself is the next turn.
        assertEquals(jan31, (long) NextOccurrence.next("2028-01-31T09:00", "daily", jan31 - 1));
        assertNull(NextOccurrence.next("2028-01-31T09:00", "none", 0));
        assertNull(NextOccurrence.next("2028-01-31T09:00", "hourly", 0));
        assertNull(NextOccurrence.next("mañana", "daily", 0));

        // Of the errors tried, only HTTP 404 lets a snooze be dropped.
        assertTrue(SnoozeGuard.dropable("HTTP 404"));
        for (String err : new String[]{"HTTP 408", "HTTP 429", "HTTP 500", "SIN_TOKEN", null})
            assertFalse(err, SnoozeGuard.dropable(err));

        // double tap on "Listo" within 30 s: one done queued
        AlarmScheduler.scheduleOne(app, "r9", "r9", "", "none", "", System.currentTimeMillis() + 1000);
        Notification n = fire("r9");
        n.actions[0].actionIntent.send();
        await(() -> queue(app).contains("r9/done"));
        n.actions[0].actionIntent.send();
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The fired entry comes from the firing itself; the second tap adds no second done. The
        // sleep and idle give a late enqueue time to show.
        assertEquals("reminders/r9/fired null\nreminders/r9/done null\n", queue(app));
    }
}
