/*
 * Shared fixtures for the ring tests, plus two tests of ringing. item builds a reminder's JSON,
 * missedId repeats NotificationHelper's id formula, and idle runs the tasks queued on the main
 * looper. The first test sends FIRE and expects three things: the item leaves the store,
 * RingService starts, and the service then runs in the foreground with a full-screen intent to
 * RingActivity, sound and vibration. The second test expects a replaced item to show as missed,
 * and the unanswered one to stop and show as missed after 180 seconds.
 */
package kz.jalvorio.ring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import unnamed.RingStorage;

/** A FIRE broadcast rings the reminder. */
@RunWith(RobolectricTestRunner.class)
public class RingJobTest {
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * The title and body embed the key, and "at" is stored as given, so 0 means already due.
     */
    static JSONObject item(String key, String ref, boolean task, long at) throws JSONException {
        return new JSONObject().put("key", key).put("ref", ref).put("task", task)
                .put("title", "Заголовок " + key).put("body", "Текст " + key).put("at", at);
    }

    /** The id RingReceiver's DONE branch cancels. */
    static int missedId(String refOrKey) {
        // For example, "t1".hashCode() is 116·31+49 = 3645; 3645 & 0xffff = 3645, plus 20992 gives
        // 24637. Any result lies in 20992..86527.
        return (refOrKey.hashCode() & 0xffff) + 20992;
    }

    static void idle() {
        // Runs only the tasks already due on the main looper; delayed posts need idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fireRingsTheItemAndOpensTheAlarmScreen() throws Exception {
        JSONObject a = item("a", "", false, 0), b = item("b", "", false, 0);
        RingStorage.saveItems(app, Arrays.asList(a, b));
        // The "sound" preference points at a content URI, and the next line registers MediaInfo
        // for it so the shadow player has a source it can play.
        app.getSharedPreferences("plantime_ring", Context.MODE_PRIVATE).edit().putString("sound", "content://tone/1").commit();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("content://tone/1")), new ShadowMediaPlayer.MediaInfo());

        app.sendBroadcast(new Intent("kz.jalvorio.ring.FIRE").setClass(app, RingReceiver.class)
                .putExtra("item", a.toString()));
        idle();

        // FIRE removes only the fired item "a"; "b" stays pending.
        assertEquals(1, RingStorage.loadItems(app).size());
        assertEquals("b", RingStorage.loadItems(app).get(0).getString("key"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RingService.class.getName(), started.getComponent().getClassName());
        long before = System.currentTimeMillis();
        // Robolectric records service starts without running them, so the recorded intent is fed
        // into a service built by hand. before is read first so that lastStartTime can be checked
        // against it.
        RingService service = Robolectric.buildService(RingService.class, started).create().startCommand(0, 1).get();
        assertTrue(RingService.lastStartTime >= before);
        assertEquals(20823, shadowOf(service).getLastForegroundNotificationId());
        Notification n = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(n.fullScreenIntent).getSavedIntent();
        assertEquals(RingActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("a", new JSONObject(open.getStringExtra("item")).getString("key"));
        // The service's player and vibrator fields are read directly to confirm that sound and
        // vibration began.
        assertTrue(service.player.isPlaying());
        assertTrue(shadowOf(service.vibrator).isVibrating());
    }

    @Test
    public void replacedAndUnansweredItemsShowAsMissed() throws Exception {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        ServiceController<RingService> ring = Robolectric.buildService(RingService.class, new Intent()
                .putExtra("item", item("a", "", false, 0).toString())).create().startCommand(0, 1);
        // A second start with item "b" replaces "a", which must then appear as missed under its
        // key.
        ring.withIntent(new Intent().putExtra("item", item("b", "", false, 0).toString())).startCommand(0, 2);
        assertNotNull(shadowOf(nm).getNotification(missedId("a")));

        // Moving the clock 180 seconds runs DelayedTask, which shows "b" as missed and stops the
        // service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(180));

        assertEquals(RingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNotNull(shadowOf(nm).getNotification(missedId("b")));
    }
}
