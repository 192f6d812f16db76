/*
 * Routes reminder broadcasts by action: stop ringing, mark done, snooze, fire an alarm, and
 * reschedule after a boot or an app update. onReceive delegates to handle and logs any exception,
 * so malformed item JSON never escapes the receiver. The fire and boot paths read and rewrite the
 * stored item list inside RingStorage.LOCK, so their load-filter-save steps don't interleave with
 * other holders of that lock. Starting the service and showing missed reminders both happen after
 * the lock is released.
 */
package kz.jalvorio.ring;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.RingControl;
import unnamed.StringUtils;
import unnamed.RingStorage;

/** Приёмник событий напоминаний: таймер сработал, сняли, отложили, перезагрузка. */
public final class RingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            handle(context, intent);
        } catch (Exception e) {
            Log.w("PlantimeRing", "приёмник: " + e);
        }
    }

    public static void handle(Context context, Intent intent) throws JSONException {
        String action = intent.getAction();
        // Broadcasts without an action are ignored.
        if (action == null) {
            return;
        }
        switch (action) {
            case "kz.jalvorio.ring.STOP":
                RingControl.stopOnly(context, false);
                break;

            case "kz.jalvorio.ring.DONE":
                String json = intent.getStringExtra("item");
                JSONObject doneItem = json != null ? new JSONObject(json) : null;
                if (doneItem == null) {
                    break;
                }
                // With "ringing" set, the ringing is stopped; otherwise only the posted
                // notification for this item is cancelled.
                if (intent.getBooleanExtra("ringing", false)) {
                    RingControl.stopOnly(context, false);
                } else {
                    String ref = doneItem.optString("ref");
                    // Falls back to "key" when "ref" is absent or empty, since optString returns
                    // "" for a missing key.
                    if (ref.length() == 0) {
                        ref = doneItem.optString("key");
                    }
                    // номер уведомления выводится из ссылки (или ключа) напоминания
                    try {
                        NotificationManager nm =
                                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        // The id is the low 16 bits of the string hash plus 20992, so ids fall
                        // within 20992..86527; for example, a hash of -1 masks to 65535 and yields
                        // 86527. cancel only removes a notification posted under this exact id.
                        nm.cancel((ref.hashCode() & 0xffff) + 20992);
                    } catch (Exception ignored) {}
                }
                // Marking done runs in both branches, whether or not the alarm was ringing.
                RingStorage.markDone(context, doneItem.optString("ref"));
                break;

            case "kz.jalvorio.ring.SNOOZE":
                // Ringing is stopped before the item is parsed, so a SNOOZE without a valid item
                // still silences the alarm.
                RingControl.stopOnly(context, false);
                String snoozeJson = intent.getStringExtra("item");
                JSONObject snoozeItem = snoozeJson != null ? new JSONObject(snoozeJson) : null;
                if (snoozeItem == null) {
                    break;
                }
                // A missing "minutes" extra defaults to 10.
                int minutes = intent.getIntExtra("minutes", 10);
                RingStorage.snooze(context, snoozeItem, minutes);
                break;

            case "kz.jalvorio.ring.FIRE":
                String fireJson = intent.getStringExtra("item");
                JSONObject item = fireJson != null ? new JSONObject(fireJson) : null;
                if (item == null) {
                    break;
                }
                String key = item.optString("key");

                // Removes every stored item that has the fired item's key, so the fired reminder
                // is no longer pending; holding LOCK keeps the load, filter and save as one step
                // against other users of the lock.
                synchronized (RingStorage.LOCK) {
                    List<JSONObject> items = RingStorage.loadItems(context);
                    ArrayList<JSONObject> pending = new ArrayList<>();
                    for (JSONObject it : items) {
                        if (!StringUtils.equals(it.optString("key"), key)) {
                            pending.add(it);
                        }
                    }
                    RingStorage.saveItems(context, pending);
                }

                // Called after the lock is released, so starting the service does not hold up
                // other storage users.
                RingControl.startService(context, item, true);
                break;

            case Intent.ACTION_BOOT_COMPLETED:
            case Intent.ACTION_MY_PACKAGE_REPLACED:
            case "android.intent.action.QUICKBOOT_POWERON":
                // перепосеять будильники после перезагрузки и показать пропущенные
                ArrayList<JSONObject> missedOnBoot;
                synchronized (RingStorage.LOCK) {
                    AlarmManager am = RingStorage.alarmManager(context);
                    long now = System.currentTimeMillis();
                    SharedPreferences prefs = context.getSharedPreferences("plantime_ring", Context.MODE_PRIVATE);
                    // Pref "v" defaults to 1; the first boot handled at version 1 writes 2, so
                    // later boots count as migrated.
                    boolean migrated = (prefs.getInt("v", 1) >= 2);
                    if (!migrated) {
                        prefs.edit().putInt("v", 2).commit();
                    }
                    List<JSONObject> items = RingStorage.loadItems(context);
                    ArrayList<JSONObject> remaining = new ArrayList<>();
                    missedOnBoot = new ArrayList<>();

                    for (JSONObject it : items) {
                        // For example, an item due 3 hours ago has now - at = 10,800,000 ms, which
                        // is within the 86,400,000 ms day, so it is reported as missed; one due 25
                        // hours ago is dropped silently.
                        long at = it.optLong("at");
                        // Future items are rescheduled with AlarmManager and kept; past items are
                        // never kept, whether or not they are reported as missed.
                        if (at > now) {
                            RingStorage.scheduleItem(context, am, it, at);
                            remaining.add(it);
                        } else if (migrated && now - at <= 86_400_000L) {
                            // просроченные не более суток назад — пропущенные;
                            // при первом переходе на v2 их не показываем
                            missedOnBoot.add(it);
                        }
                    }
                    JSONArray arr = new JSONArray();
                    for (JSONObject r : remaining) {
                        arr.put(r);
                    }
                    // Writes the "items" key directly with commit(), which blocks until the write
                    // finishes, so the new list is saved before the lock is released.
                    context.getSharedPreferences("plantime_ring", Context.MODE_PRIVATE)
                            .edit().putString("items", arr.toString()).commit();
                }
                // Missed reminders are shown outside the lock, with the list collected inside it.
                RingStorage.notifyMissed(context, missedOnBoot, true);
                break;
            default:
                break;
        }
    }
}
