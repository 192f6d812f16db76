/*
 * Pending reminders and their alarms. The list is a JSON array string under "items" in the
 * "plantime_ring" preferences, the file RingReceiver's boot path writes; every write uses commit().
 * Read-modify-write steps hold LOCK. Each reminder key has one FIRE PendingIntent to RingReceiver,
 * so scheduling a key again replaces its alarm.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kz.jalvorio.ring.RingReceiver;

/** Хранилище напоминаний и будильники AlarmManager. */
public final class RingStorage {
    public static final Object LOCK = new Object();

    private RingStorage() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("plantime_ring", Context.MODE_PRIVATE);
    }

    public static List<JSONObject> loadItems(Context context) throws JSONException {
        JSONArray arr = new JSONArray(prefs(context).getString("items", "[]"));
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            items.add(arr.getJSONObject(i));
        }
        return items;
    }

    public static void saveItems(Context context, List<JSONObject> items) {
        prefs(context).edit().putString("items", new JSONArray(items).toString()).commit();
    }

    public static AlarmManager alarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    /** The FIRE broadcast for this reminder; the request code keeps one PendingIntent per key. */
    private static PendingIntent firePending(Context context, JSONObject item) {
        Intent intent = new Intent(context, RingReceiver.class)
                .setAction("kz.jalvorio.ring.FIRE")
                .putExtra("item", item.toString());
        return PendingIntent.getBroadcast(context, item.optString("key").hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Точный будильник, будит устройство и в режиме Doze. */
    public static void scheduleItem(Context context, AlarmManager am, JSONObject item, long at) {
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, firePending(context, item));
    }

    /** Отложить: напоминание снова сработает через minutes минут. */
    public static void snooze(Context context, JSONObject item, int minutes) throws JSONException {
        long at = System.currentTimeMillis() + minutes * 60_000L;
        item.put("at", at);
        String key = item.optString("key");
        synchronized (LOCK) {
            List<JSONObject> items = new ArrayList<>();
            for (JSONObject it : loadItems(context)) {
                if (!StringUtils.equals(it.optString("key"), key)) {
                    items.add(it);
                }
            }
            items.add(item);
            saveItems(context, items);
        }
        scheduleItem(context, alarmManager(context), item, at);
    }

    /**
     * Drops the pending reminders of the task and their alarms, and adds the ref to the "done" JSON
     * array, which the host app reads. An empty ref is no task, so nothing changes.
     */
    public static void markDone(Context context, String ref) throws JSONException {
        if (ref == null || ref.isEmpty()) {
            return;
        }
        synchronized (LOCK) {
            AlarmManager am = alarmManager(context);
            List<JSONObject> items = new ArrayList<>();
            for (JSONObject it : loadItems(context)) {
                if (ref.equals(it.optString("ref"))) {
                    am.cancel(firePending(context, it));
                } else {
                    items.add(it);
                }
            }
            saveItems(context, items);
            JSONArray done = new JSONArray(prefs(context).getString("done", "[]"));
            prefs(context).edit().putString("done", done.put(ref).toString()).commit();
        }
    }

    public static void notifyMissed(Context context, List<JSONObject> items, boolean missed) {
        for (JSONObject item : items) {
            NotificationHelper.showMissed(context, item, missed ? "ring_missed" : "ring_plain");
        }
    }
}
