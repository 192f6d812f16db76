/*
 * Posted by RingService 180 seconds after ringing starts: an alarm nobody answered stops and its
 * item is shown as missed.
 */
package unnamed;

import kz.jalvorio.ring.RingService;

/** Звонок без ответа через 3 минуты — пропущенный. */
public final class DelayedTask implements Runnable {
    private final RingService service;

    public DelayedTask(RingService service) {
        this.service = service;
    }

    @Override
    public void run() {
        RingControl.stopOnly(service, true);
    }
}
