/*
 * Robolectric tests that drive MainActivity and its plugins through the bridge as the page would.
 * They cover launching through the launcher entry with its background pieces started, the RecSync
 * status and settings calls, syncNow and the widget refresh, voice recognition results and
 * cancellation, RecStore state and diagnostics, the ring tone, and intent extras and nudgeWeb
 * reaching the page.
 */
package com.pelmevex.recordatorios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.speech.RecognizerIntent;

import androidx.work.WorkManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;

public class AppTest extends AppTestBase {

    @Test public void startsThroughTheLauncherEntryWithItsBackgroundParts() throws Exception {
        Intent entry = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The launcher entry may name an alias rather than MainActivity, so its name is resolved
        // and the activity launched through it, as a launcher would.
        String alias = app.getPackageManager().queryIntentActivities(entry, 0).get(0).activityInfo.name;
        Robolectric.buildActivity(MainActivity.class, entry.setComponent(new ComponentName(app, alias))).setup();
        assertTrue(shadowOf(MainActivity.webRef).getJavascriptInterface("RecStore") instanceof RecStore);
        // The unique periodic work exists exactly once after startup.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("rec_sync").get().size());
        assertEquals(NtfyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        boolean dog = false;
        // NtfyService.start arms the watchdog alarm; this looks for it among all scheduled alarms
        // by action.
        for (ScheduledAlarm a : alarms().getScheduledAlarms()) dog |= Watchdog.ACTION.equals(shadowOf(a.operation).getSavedIntent().getAction());
        assertTrue(dog);
    }

    @Test public void recSyncStatusCallsAnswerWithTheirFields() throws Exception {
        launch();
        AlarmScheduler.noteSnooze(app, "r1", 1234L, "x");
        assertEquals(1234L, new JSONObject(page("RecSync", "getSnoozes", "{}").getJSONObject("data").getString("json")).getLong("r1"));
        // A second getSnoozes returns "{}", so reading the snoozes consumes them.
        assertEquals("{}", page("RecSync", "getSnoozes", "{}").getJSONObject("data").getString("json"));
        JSONObject perm = page("RecSync", "permStatus", "{}").getJSONObject("data");
        // Only the keys' presence is checked, not their values.
        for (String k : new String[]{"notif", "exact", "fullscreen", "battery", "st_sync", "st_ack", "diag_armed_at", "armed_n", "sync_origin", "widget_n"})
            assertTrue(k, perm.has(k));
        JSONObject st = page("RecSync", "getSyncStatus", "{}").getJSONObject("data");
        for (String k : new String[]{"st_svc", "st_conn", "st_ping", "st_dog", "running", "widn"}) assertTrue(k, st.has(k));
    }

    @Test public void settingsScreensOpen() throws Exception {
        launch();
        shadowOf(app).clearNextStartedActivities();
        page("RecSync", "requestBatteryExemption", "{}");
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, i.getAction());
        assertEquals("package:" + app.getPackageName(), i.getDataString());
        page("RecSync", "openSyncChannelSettings", "{}");
        i = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, i.getAction());
        // The channel opened is the listener service's own, rec_sync.
        assertEquals(NtfyService.CH, i.getStringExtra(Settings.EXTRA_CHANNEL_ID));
    }

    @Test public void syncNowStartsASyncAndWidgetRefreshRepaints() throws Exception {
        launch();
        assertTrue(page("RecSync", "syncNow", "{}").getBoolean("success"));
        // syncNow queues the one-off unique work.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("rec_sync_once").get().size());
        shadowOf(AppWidgetManager.getInstance(app)).createWidget(RecWidgetProvider.class, R.layout.widget_recordatorios);
        // st_wid is removed first, so a positive stamp afterwards proves the refresh wrote it.
        RecApi.prefs(app).edit().putString("widget_reminders", "[{\"id\":\"refresh\"}]").remove("st_wid").commit();
        assertTrue(page("RecWidget", "refresh", "{}").getBoolean("success"));
        assertTrue(RecApi.prefs(app).getLong("st_wid", 0) > 0);
    }

    @Test public void voiceResolvesWithTheTextOrCancelled() throws Exception {
        MainActivity a = launch();
        page("RecVoice", "listen", "{}");
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        // The first recognition result becomes the resolved text.
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK,
            new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of("comprar pan"))));
        assertEquals("comprar pan", answer().getJSONObject("data").getString("text"));
        page("RecVoice", "listen", "{}");
        // A cancelled result with no data resolves with cancelled set rather than failing.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(answer().getJSONObject("data").getBoolean("cancelled"));
    }

    @Test public void recStoreKeepsThePageStateAndReportsTheStamps() throws Exception {
        launch();
        RecStore store = (RecStore) shadowOf(MainActivity.webRef).getJavascriptInterface("RecStore");
        RecApi.prefs(app).edit().putLong("diag_armed_at", 42L).putInt("diag_armed_n", 3).commit();
        // The count passed to save is what diag reports as n_events; armed_at and armed_n come
        // from the diag_armed_at and diag_armed_n preferences.
        store.save("{\"eventos\":[1,2]}", 2);
        assertEquals("{\"eventos\":[1,2]}", store.load());
        JSONObject diag = new JSONObject(store.diag());
        assertEquals(42L, diag.getLong("armed_at"));
        assertEquals(3, diag.getInt("armed_n"));
        assertEquals(2, diag.getInt("n_events"));
        assertTrue(diag.getLong("saved_at") > 0);
    }

    @Test public void ringPlaysTheAlarmToneUntilStopped() throws Exception {
        // A 1000 ms media info lets prepare succeed under Robolectric, so the tone actually
        // starts.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("ring", true).putExtra("rid", "r1")).setup();
        assertTrue(MainActivity.ring.isPlaying());
        assertTrue(MainActivity.ring.isLooping());
        ((RecStore) shadowOf(MainActivity.webRef).getJavascriptInterface("RecStore")).stopRingTone();
        assertNull(MainActivity.ring);
    }

    @Test public void extrasAndNudgeReachThePage() throws Exception {
        Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("open_rid", "r5")).setup();
        // Only the extra that is present appears in the object passed to the page.
        assertEquals("window.__recIntent&&window.__recIntent({\"open_rid\":\"r5\"});",
            shadowOf(MainActivity.webRef).getLastEvaluatedJavascript());
        MainActivity.nudgeWeb();
        // nudgeWeb only posts to the main looper; idling runs WebRefresh, which calls the page's
        // nudge hook.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.__wsNudge&&window.__wsNudge();", shadowOf(MainActivity.webRef).getLastEvaluatedJavascript());
    }
}
