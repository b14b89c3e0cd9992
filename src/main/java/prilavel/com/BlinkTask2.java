/*
 * Timer task that flips the owning FlashCanvas cursor between visible and hidden on each run,
 * marks a repaint as needed, and asks for a repaint.
 */
package prilavel.com;

import java.util.TimerTask;

final class BlinkTask2
        extends TimerTask {

    private final FlashCanvas owner;

    public final void run() {
    	FlashCanvas.setCursorVisible(owner, !FlashCanvas.isCursorVisible(owner));
        FlashCanvas.setRepaintNeeded(owner, true);
        owner.repaint();
    }

    public BlinkTask2(FlashCanvas flashcanvas) {
        owner = flashcanvas;
    }
}
