/*
 * Checks resources without any server. Each listed notification and widget layout must inflate
 * through RemoteViews and contain every id listed with it. The launcher icon is spread over one
 * activity alias per calendar date, all targeting MainActivity; only the 12-09 alias starts
 * enabled, and IconoDia.sync must leave today's alias as the only launcher entry.
 */
package com.pelmevex.recordatorios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

public class ResourcesTest extends AppTestBase {

    @Test public void layoutsInflateAsRemoteViewsWithEveryBoundView() {
        // In each row the first value is the layout and the rest are ids that must be found in the
        // inflated view.
        int[][] layouts = {
            {R.layout.notif_rem, R.id.nt_title, R.id.nt_l1, R.id.nt_l2},
            {R.layout.notif_event, R.id.nt_title, R.id.nt_l1, R.id.nt_l2, R.id.nt_day},
            {R.layout.widget_recordatorios, R.id.widget_root, R.id.widget_month, R.id.widget_weekday,
                R.id.widget_day, R.id.widget_count, R.id.widget_more, R.id.widget_list,
                R.id.widget_empty, R.id.widget_plus},
            {R.layout.widget_row, R.id.row_band, R.id.row_card, R.id.row_bar, R.id.row_dot, R.id.row_ic,
                R.id.row_emoji, R.id.row_title, R.id.row_time, R.id.row_ampm, R.id.row_done},
            {R.layout.widget_row_ev, R.id.row_band, R.id.row_block, R.id.row_dot, R.id.row_emoji,
                R.id.row_title, R.id.row_when, R.id.row_time, R.id.row_ampm},
        };
        for (int[] l : layouts) {
            android.view.View v = new RemoteViews(app.getPackageName(), l[0]).apply(app, new FrameLayout(app));
            // Each assertion's message is the id's resource entry name, so a failure names the
            // view that was not found.
            for (int i = 1; i < l.length; i++) assertNotNull(app.getResources().getResourceEntryName(l[i]), v.findViewById(l[i]));
        }
    }

    @Test public void dayIconHasOneAliasPerDateAndSyncMovesTheLauncherEntry() throws Exception {
        PackageManager pm = app.getPackageManager();
        Calendar d = Calendar.getInstance();
        // 2024 is a leap year, so walking from 1 January while the year stays 2024 visits 366
        // dates, 29 February included. Names are Dia + MM + DD, so 5 March gives Dia0305.
        d.set(2024, Calendar.JANUARY, 1);
        int n = 0;
        while (d.get(Calendar.YEAR) == 2024) {
            String name = String.format(Locale.US, "com.pelmevex.recordatorios.Dia%02d%02d",
                d.get(Calendar.MONTH) + 1, d.get(Calendar.DAY_OF_MONTH));
            // MATCH_DISABLED_COMPONENTS lets disabled aliases resolve. Without it getActivityInfo
            // throws NameNotFoundException for every alias except the enabled one.
            ActivityInfo ai = pm.getActivityInfo(new ComponentName(app, name), PackageManager.MATCH_DISABLED_COMPONENTS);
            assertEquals(MainActivity.class.getName(), ai.targetActivity);
            // The expected enabled flag is true only for the name ending in 1209.
            assertEquals(name, name.endsWith("1209"), ai.enabled);
            d.add(Calendar.DAY_OF_MONTH, 1);
            n++;
        }
        assertEquals(366, n);
        assertEquals(List.of("com.pelmevex.recordatorios.Dia1209"), launcherEntries());
        // On 9 December the list before and after sync is the same, so only on other dates does
        // this step show the entry moving.
        IconoDia.sync(app);
        Calendar now = Calendar.getInstance();
        assertEquals(List.of(String.format(Locale.US, "com.pelmevex.recordatorios.Dia%02d%02d",
            now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH))), launcherEntries());
    }

    /**
     * queryIntentActivities returns enabled activities only, so this lists the aliases the
     * launcher would show.
     */
    private List<String> launcherEntries() {
        List<String> out = new ArrayList<>();
        for (ResolveInfo r : app.getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), 0))
            out.add(r.activityInfo.name);
        return out;
    }
}
