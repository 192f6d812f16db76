/*
 * Sends STOP, SNOOZE and DONE to RingReceiver and checks what each changes: whether RingService
 * was stopped, the "plantime_ring" preferences, the scheduled alarms and the notifications. send
 * builds an explicit intent to the receiver, with an optional item and extras, and idles the main
 * looper so the receiver has run before any assertion. The snooze test then fires the alarm it
 * scheduled and expects the same item to ring again.
 */
package kz.jalvorio.ring;

import static kz.jalvorio.ring.RingJobTest.idle;
import static kz.jalvorio.ring.RingJobTest.item;
import static kz.jalvorio.ring.RingJobTest.missedId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import unnamed.NotificationHelper;
import unnamed.RingStorage;

/** STOP, SNOOZE and DONE through RingReceiver. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverJobsTest {
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * putExtras copies every extra of the given intent, so callers pass a throwaway Intent that
     * carries only "minutes" or "ringing".
     */
    void send(String action, JSONObject item, Intent extras) {
        Intent intent = new Intent(action).setClass(app, RingReceiver.class);
        if (item != null) {
            intent.putExtra("item", item.toString());
        }
        if (extras != null) {
            intent.putExtras(extras);
        }
        app.sendBroadcast(intent);
        idle();
    }

    void assertStopped() {
        // Takes the next recorded stopService intent and checks that it named RingService.
        assertEquals(RingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    String prefs(String key) {
        // Returns null when the key was never written, which is what assertNull(prefs("done"))
        // relies on.
        return app.getSharedPreferences("plantime_ring", Context.MODE_PRIVATE).getString(key, null);
    }

    @Test
    public void stopStopsTheRingingService() {
        send("kz.jalvorio.ring.STOP", null, null);
        assertStopped();
    }

    @Test
    public void snoozeStoresTheItemWhoseAlarmRingsItAgain() throws Exception {
        long before = System.currentTimeMillis();
        send("kz.jalvorio.ring.SNOOZE", item("a", "", false, 0), new Intent().putExtra("minutes", 15));

        assertStopped();
        long at = RingStorage.loadItems(app).get(0).getLong("at");
        // The stored time lies between before plus 15 minutes and now plus 15 minutes. For
        // example, with before = T, "at" must fall in [T + 900000, now + 900000].
        assertTrue(at >= before + 15 * 60_000L && at <= System.currentTimeMillis() + 15 * 60_000L);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(at, alarm.triggerAtTime);

        // Sending the alarm's PendingIntent delivers the FIRE broadcast, which should start
        // RingService with the snoozed item.
        alarm.operation.send();
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("a", new JSONObject(started.getStringExtra("item")).getString("key"));
    }

    @Test
    public void doneWithoutRingingClearsTheMissedNotificationAndTheTask() throws Exception {
        // A task with ref "t1": its missed notification is keyed by the ref, not by the key "k1".
        JSONObject missed = item("k1", "t1", true, 0);
        NotificationHelper.showMissed(app, missed, "ring_missed");
        // k2 shares ref t1, so DONE should drop it and cancel its alarm; k3 has ref t2 and should
        // stay.
        RingStorage.saveItems(app, Arrays.asList(item("k2", "t1", true, 1), item("k3", "t2", true, 1)));

        send("kz.jalvorio.ring.DONE", missed, new Intent().putExtra("ringing", false));

        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(missedId("t1")));
        // The done list is a JSON array string holding the ref once.
        assertEquals("[\"t1\"]", prefs("done"));
        List<JSONObject> left = RingStorage.loadItems(app);
        assertEquals(1, left.size());
        assertEquals("k3", left.get(0).getString("key"));
    }

    @Test
    public void snoozeDefaultsToTenMinutesAndDoneWithoutARefKeepsTheStore() throws Exception {
        long before = System.currentTimeMillis();
        send("kz.jalvorio.ring.SNOOZE", item("a", "", false, 0), null);
        long at = RingStorage.loadItems(app).get(0).getLong("at");
        // With no "minutes" extra the snooze is expected to be 10 minutes; the upper bound of 11
        // minutes leaves slack for the test's own run time.
        assertTrue(at >= before + 10 * 60_000L && at < before + 11 * 60_000L);

        // Snapshot of the raw items string, so that any rewrite by DONE would show as a
        // difference.
        String items = prefs("items");
        NotificationHelper.showMissed(app, item("a", "", false, 0), "ring_missed");
        // DONE for an item with an empty ref stops the ringing, but the store, the done list and
        // the missed notification under key "a" are expected to stay as they were.
        send("kz.jalvorio.ring.DONE", item("a", "", false, 0), new Intent().putExtra("ringing", true));
        assertStopped();
        assertEquals(items, prefs("items"));
        assertNull(prefs("done"));
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(missedId("a")));
    }
}
