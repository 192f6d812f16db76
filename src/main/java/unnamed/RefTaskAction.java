/*
 * Button 3 of the alarm screen, shown for a task with a ref: sends "kz.jalvorio.ring.DONE" with
 * the activity's currentItem and "ringing" true to RingReceiver, then the screen closes.
 */
package unnamed;

import android.content.Intent;

import kz.jalvorio.ring.RingActivity;
import kz.jalvorio.ring.RingReceiver;

/** «Выполнено»: снять звонок и отметить задачу. */
public final class RefTaskAction implements ActionCallback {
    private final RingActivity activity;

    /** The code and the ref are those of the button; the ref travels inside currentItem. */
    public RefTaskAction(RingActivity activity, int code, String ref) {
        this.activity = activity;
    }

    @Override
    public void onAction() {
        activity.sendBroadcast(new Intent(activity, RingReceiver.class)
                .setAction("kz.jalvorio.ring.DONE")
                .putExtra("item", activity.currentItem.toString())
                .putExtra("ringing", true));
        activity.finish();
    }
}
