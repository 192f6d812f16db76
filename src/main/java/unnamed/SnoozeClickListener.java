/*
 * Buttons 0, 1 and 2 of the alarm screen: code 0 sends "kz.jalvorio.ring.STOP", codes 1 and 2 send
 * "kz.jalvorio.ring.SNOOZE" with the activity's currentItem and 10 or 60 minutes. The broadcast goes
 * to RingReceiver, then the screen closes.
 */
package unnamed;

import android.content.Intent;

import kz.jalvorio.ring.RingActivity;
import kz.jalvorio.ring.RingReceiver;

/** Выключить / +10 мин / +1 час. */
public final class SnoozeClickListener implements ActionCallback {
    private final RingActivity activity;
    private final int code;

    public SnoozeClickListener(RingActivity activity, int code) {
        this.activity = activity;
        this.code = code;
    }

    @Override
    public void onAction() {
        Intent intent = new Intent(activity, RingReceiver.class);
        if (code == 0) {
            intent.setAction("kz.jalvorio.ring.STOP");
        } else {
            intent.setAction("kz.jalvorio.ring.SNOOZE")
                    .putExtra("item", activity.currentItem.toString())
                    .putExtra("minutes", code == 1 ? 10 : 60);
        }
        activity.sendBroadcast(intent);
        activity.finish();
    }
}
