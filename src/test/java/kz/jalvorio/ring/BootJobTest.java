/*
 * Checks what a boot does with stored reminders. Three reminders are saved, one an hour ahead, one
 * three hours past and one twenty-five hours past, and ACTION_BOOT_COMPLETED is broadcast. Only
 * the future reminder should stay, with an alarm set at its "at". The "v" preference decides
 * whether the three-hour one is reported: at 2 it shows as the only missed notification, and when
 * absent nothing shows and 2 is written.
 */
package kz.jalvorio.ring;

import static kz.jalvorio.ring.RingJobTest.idle;
import static kz.jalvorio.ring.RingJobTest.item;
import static kz.jalvorio.ring.RingJobTest.missedId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.RingStorage;

/** After a boot the manifest-registered receiver reschedules and reports missed reminders. */
@RunWith(RobolectricTestRunner.class)
public class BootJobTest {
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = app.getSharedPreferences("plantime_ring", Context.MODE_PRIVATE);
    final NotificationManager nm = app.getSystemService(NotificationManager.class);
    final long hour = 3_600_000L;

    void bootWithThreeItems() throws Exception {
        // now is read once, so all three times are fixed offsets from the same instant.
        long now = System.currentTimeMillis();
        RingStorage.saveItems(app, Arrays.asList(item("future", "", false, now + hour),
                item("recent", "", false, now - 3 * hour), item("old", "", false, now - 25 * hour)));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        List<JSONObject> left = RingStorage.loadItems(app);
        assertEquals(1, left.size());
        assertEquals("future", left.get(0).getString("key"));
        // The next scheduled alarm fires exactly at the kept item's stored time.
        assertEquals(left.get(0).getLong("at"),
                shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void bootReschedulesFutureShowsRecentAndDropsOld() throws Exception {
        // Marks the store as version 2 before the boot, which is the case where recent missed
        // reminders are shown.
        prefs.edit().putInt("v", 2).commit();
        bootWithThreeItems();
        assertNotNull(shadowOf(nm).getNotification(missedId("recent")));
        // Exactly one notification: the twenty-five-hour item is dropped silently, and the future
        // one is scheduled, not shown.
        assertEquals(1, shadowOf(nm).size());
    }

    @Test
    public void firstRunShowsNothingAndMarksVersionTwo() throws Exception {
        bootWithThreeItems();
        assertEquals(0, shadowOf(nm).size());
        // The default of 1 means a missing key would fail the check, so the boot itself must have
        // written 2.
        assertEquals(2, prefs.getInt("v", 1));
    }
}
