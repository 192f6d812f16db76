/*
 * Drives RingActivity under Robolectric and checks what its buttons broadcast and when the screen
 * closes. open builds the screen with an optional "item" extra, and texts maps every visible text
 * to its view, so each test can find a button by its label and click it. After a click, the test
 * reads the first broadcast the application recorded and checks its action, target and extras. It
 * also expects that back press leaves the screen open, that a destroyed RingService closes it, and
 * that a missing item closes it at once.
 */
package kz.jalvorio.ring;

import static kz.jalvorio.ring.RingJobTest.idle;
import static kz.jalvorio.ring.RingJobTest.item;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The full-screen alarm screen. */
@RunWith(RobolectricTestRunner.class)
public class AlarmScreenTest {
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * A null item leaves the extra off, which is the no-item case; setup() runs create, start and
     * resume, so the view tree exists before texts reads it.
     */
    RingActivity open(JSONObject item) {
        Intent intent = new Intent(app, RingActivity.class);
        if (item != null) {
            intent.putExtra("item", item.toString());
        }
        return Robolectric.buildActivity(RingActivity.class, intent).setup().get();
    }

    /**
     * Depth-first walk from the given view; TextView is tested before ViewGroup, and since Button
     * extends TextView, buttons are collected along with the plain labels.
     */
    static void collect(View view, List<TextView> out) {
        if (view instanceof TextView) {
            out.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /**
     * Keyed by displayed text, so a label that appears twice keeps only the last view found in
     * walk order.
     */
    static Map<String, TextView> texts(RingActivity activity) {
        List<TextView> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), views);
        Map<String, TextView> texts = new HashMap<>();
        for (TextView v : views) {
            texts.put(v.getText().toString(), v);
        }
        return texts;
    }

    @Test
    public void showsTheItemAndSnoozesTenMinutes() throws Exception {
        RingActivity activity = open(item("a", "", false, 0));
        // item("a", ...) yields title "Заголовок a" and body "Текст a", so the screen is expected
        // to show both next to the three button labels.
        assertTrue(texts(activity).keySet().containsAll(List.of("Заголовок a", "Текст a", "Выключить", "+10 мин", "+1 час")));

        texts(activity).get("+10 мин").performClick();

        // Index 0 is the first broadcast recorded in this test, the one the "+10 мин" click sent.
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("kz.jalvorio.ring.SNOOZE", sent.getAction());
        assertEquals(RingReceiver.class.getName(), sent.getComponent().getClassName());
        assertEquals(10, sent.getIntExtra("minutes", 0));
        assertEquals("a", new JSONObject(sent.getStringExtra("item")).getString("key"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void doneReplacesOneHourOnlyForATaskWithARef() throws Exception {
        // Three cases: a task with no ref, a ref with no task, and both; only the last case swaps
        // "+1 час" for «Выполнено».
        assertTrue(texts(open(item("a", "", true, 0))).containsKey("+1 час"));
        assertTrue(texts(open(item("a", "t1", false, 0))).containsKey("+1 час"));
        RingActivity task = open(item("a", "t1", true, 0));
        assertFalse(texts(task).containsKey("+1 час"));

        texts(task).get("Выполнено").performClick();

        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("kz.jalvorio.ring.DONE", sent.getAction());
        assertTrue(sent.getBooleanExtra("ringing", false));
        assertEquals("t1", new JSONObject(sent.getStringExtra("item")).getString("ref"));
        assertTrue(task.isFinishing());
    }

    @Test
    public void closesOnlyWhenRingingEndsOrThereIsNoItem() throws Exception {
        RingActivity activity = open(item("a", "", false, 0));
        // Back press alone must not finish the ringing screen.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        Robolectric.buildService(RingService.class).create().destroy();
        // Running the main looper delivers the CLOSED broadcast that the destroyed service sent to
        // the screen's receiver.
        idle();
        assertTrue(activity.isFinishing());

        assertTrue(open(null).isFinishing());
    }
}
