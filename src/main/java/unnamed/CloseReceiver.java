/*
 * The receiver RingActivity registers for "kz.jalvorio.ring.CLOSED", which RingService sends from
 * onDestroy: once the ringing is over, the alarm screen closes.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kz.jalvorio.ring.RingActivity;

/** Закрывает экран звонка, когда сервис остановлен. */
public final class CloseReceiver extends BroadcastReceiver {
    private final RingActivity activity;

    public CloseReceiver(RingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        activity.finish();
    }
}
