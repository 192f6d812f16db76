/*
 * Starts and stops RingService. startService hands the reminder to the service as the "item"
 * extra; stopOnly stops it and, for an alarm that went unanswered, first shows the ringing item
 * as missed.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

import kz.jalvorio.ring.RingService;

/** Запуск и остановка звонка. */
public final class RingControl {
    private RingControl() {}

    /** A foreground start is the one an alarm may make from the background. */
    public static void startService(Context context, JSONObject item, boolean foreground) {
        Intent intent = new Intent(context, RingService.class).putExtra("item", item.toString());
        if (foreground) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static void stopOnly(Context context, boolean missed) {
        RingService service = RingService.instance;
        if (missed && service != null && service.activeItem != null) {
            NotificationHelper.showMissed(context, service.activeItem, "ring_missed");
        }
        context.stopService(new Intent(context, RingService.class));
    }
}
