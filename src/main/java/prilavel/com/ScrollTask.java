/*
 * Timer task that animates MainMenu's scroll offset toward a target, moving each run by a step
 * MainMenu.halfRounded computes from the remaining distance. On reaching the target it snaps to
 * it, clears the moving and busy flags and stops the scroll. It then takes the next queued
 * direction from the pending-key queue or, when the queue is empty, acts on a pending pointer tap.
 */
package prilavel.com;

import java.util.TimerTask;

final class ScrollTask
        extends TimerTask {

    private final MainMenu owner;

    public ScrollTask(MainMenu owner) {
        this.owner = owner;
    }

    /**
     * Handles at most one queued direction per finished scroll, 0 calling stepPrevious and 1
     * stepNext; a pending tap waits until the queue is empty.
     */
    private void processQueue() {
        boolean isEmpty = true;
        if (MainMenu.getPendingKeys(owner) != null
                && MainMenu.getPendingKeys(owner).size() > 0) {
            isEmpty = false;
            final int direction = ((Integer)MainMenu.getPendingKeys(owner).elementAt(0)).intValue();
            MainMenu.getPendingKeys(owner).removeElementAt(0);
            if (direction == 0) {
                MainMenu.stepPrevious(owner);
            } else if (direction == 1) {
                MainMenu.stepNext(owner);
            }
        }
        if (MainMenu.isPointerTapped(owner) && isEmpty) {
            MainMenu.clearPointerTapped(owner, false);
            MainMenu.select(owner);
        }
    }

    public final void run() {
        int step;
        if (MainMenu.isMovingForward(owner)) {
            // Forward movement lowers the offset; a zero step becomes -1 so the offset still
            // reaches the target and the loop ends.
            if ((step = MainMenu.halfRounded(owner, MainMenu.getTargetX(owner) - MainMenu.getScrollOffset(owner), 2)) == 0) {
                step--;
            }
            MainMenu.addScrollOffset(owner, step);
            // An overshoot is clamped to the target.
            if (MainMenu.getScrollOffset(owner) <= MainMenu.getTargetX(owner)) {
                MainMenu.setScrollOffset(owner, MainMenu.getTargetX(owner));
                owner.repaint();
                owner.serviceRepaints();
                MainMenu.clearMovingForward(owner, false);
                MainMenu.clearBusy(owner, false);
                MainMenu.stopScroll(owner);
                // The queue is read only after the flags are cleared, so a queued direction can
                // start a new scroll.
                processQueue();
            } else {
                owner.repaint();
                owner.serviceRepaints();
            }
        } else if (MainMenu.isMovingBackward(owner)) {
            // Here the distance is negative while the offset is below the target, so subtracting
            // the step raises the offset, and a zero step becomes -1 to raise it by one.
            if((step = MainMenu.halfRounded(owner, MainMenu.getScrollOffset(owner) - MainMenu.getTargetX(owner), 2) )==0) {
                step--;
            }
            MainMenu.subtractScrollOffset(owner, step);
            if (MainMenu.getScrollOffset(owner) >= MainMenu.getTargetX(owner)) {
                MainMenu.setScrollOffset(owner, MainMenu.getTargetX(owner));
                owner.repaint();
                owner.serviceRepaints();
                MainMenu.clearMovingBackward(owner, false);
                MainMenu.clearBusy(owner, false);
                MainMenu.stopScroll(owner);
                processQueue();
            } else {
                owner.repaint();
                owner.serviceRepaints();
            }
        }
    }
}
