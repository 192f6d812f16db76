/*
 * Builds the reminder notifications. A ringing one is ongoing and opens RingActivity with the item,
 * both as its full-screen intent and on a tap; a missed one cancels itself on a tap and, for a task
 * with a ref, offers «Выполнено», which sends "kz.jalvorio.ring.DONE" with "ringing" false to
 * RingReceiver. A missed notification's id is the one RingReceiver's DONE branch cancels.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

import kz.jalvorio.ring.RingActivity;
import kz.jalvorio.ring.RingReceiver;

/** Уведомления звонка и пропущенных напоминаний. */
public final class NotificationHelper {
    private NotificationHelper() {}

    @SuppressWarnings("deprecation")
    public static Notification build(Context context, JSONObject item, String channel, boolean ringing) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm.getNotificationChannel(channel) == null) {
            NotificationChannel ch = new NotificationChannel(channel,
                    "ring".equals(channel) ? "Звонок" : "ring_missed".equals(channel) ? "Пропущенные" : "Напоминания",
                    NotificationManager.IMPORTANCE_HIGH);
            if ("ring".equals(channel)) {
                // звук играет RingService
                ch.setSound(null, null);
            }
            nm.createNotificationChannel(ch);
        }
        Notification.Builder b = new Notification.Builder(context, channel)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle(item.optString("title"))
                .setContentText(item.optString("body"))
                .setCategory(Notification.CATEGORY_ALARM);
        String ref = item.optString("ref");
        if (ringing) {
            Intent open = new Intent(context, RingActivity.class)
                    .putExtra("item", item.toString())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pi = PendingIntent.getActivity(context, 20823, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            b.setOngoing(true).setFullScreenIntent(pi, true).setContentIntent(pi);
        } else {
            b.setAutoCancel(true);
            if (item.optBoolean("task") && !ref.isEmpty()) {
                Intent done = new Intent(context, RingReceiver.class)
                        .setAction("kz.jalvorio.ring.DONE")
                        .putExtra("item", item.toString())
                        .putExtra("ringing", false);
                b.addAction(android.R.drawable.checkbox_on_background, "Выполнено",
                        PendingIntent.getBroadcast(context, missedId(item), done,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            }
        }
        return b.build();
    }

    public static void showMissed(Context context, JSONObject item, String channel) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(missedId(item), build(context, item, channel, false));
    }

    /** (ref-or-key hash & 0xffff) + 20992, the id RingReceiver's DONE branch cancels. */
    private static int missedId(JSONObject item) {
        String ref = item.optString("ref");
        if (ref.isEmpty()) {
            ref = item.optString("key");
        }
        return (ref.hashCode() & 0xffff) + 20992;
    }
}
