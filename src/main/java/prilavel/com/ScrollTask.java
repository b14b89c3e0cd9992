package prilavel.com;

import java.util.TimerTask;

final class ScrollTask
        extends TimerTask {

    private final MainMenu owner;

    public ScrollTask(MainMenu owner) {
        this.owner = owner;
    }

    private void processQueue() {
        boolean isEmpty = true;
        if (MainMenu.getPendingScrolls(owner) != null
                && MainMenu.getPendingScrolls(owner).size() > 0) {
            isEmpty = false;
            final int queuePos = ((Integer)MainMenu.getPendingScrolls(owner).elementAt(0)).intValue();
            MainMenu.getPendingScrolls(owner).removeElementAt(0);
            if (queuePos == 0) {
                MainMenu.scrollBack(owner);
            } else if (queuePos == 1) {
                MainMenu.scrollForward(owner);
            }
        }
        // A pending refresh waits until the scroll queue is empty, so it never interrupts a
        // chained scroll.
        if (MainMenu.isRefreshPending(owner) && isEmpty) {
            MainMenu.setRefreshPending(owner, false);
            MainMenu.refresh(owner);
        }
    }

    /**
     * Each tick moves half the remaining distance, and at least one unit, so the scroll eases in
     * and always ends on the target.
     */
    public final void run() {
    	int lanMove;
        if (MainMenu.isScrollingBack(owner)) {
            // Remaining distance is negative here; once halving reaches 0, the decrement forces a
            // one-unit step.
            if ((lanMove = MainMenu.divide(owner, MainMenu.getTargetOffset(owner) - MainMenu.getOffset(owner), 2)) == 0) {
                lanMove--;
            }
            MainMenu.addOffset(owner, lanMove);
            if (MainMenu.getOffset(owner) <= MainMenu.getTargetOffset(owner)) {
                MainMenu.setOffset(owner, MainMenu.getTargetOffset(owner));
                owner.repaint();
                owner.serviceRepaints();
                MainMenu.setScrollingBack(owner, false);
                MainMenu.setScrolling(owner, false);
                MainMenu.onScrollFinished(owner);
                // Queued scrolls run only after the current one has settled on its target.
                processQueue();
            } else {
                owner.repaint();
                owner.serviceRepaints();
            }
        } else if (MainMenu.isScrollingForward(owner)) {
            if((lanMove = MainMenu.divide(owner, MainMenu.getOffset(owner) - MainMenu.getTargetOffset(owner), 2) )==0) {
                lanMove--;
            }
            MainMenu.subtractOffset(owner, lanMove);
            if (MainMenu.getOffset(owner) >= MainMenu.getTargetOffset(owner)) {
                MainMenu.setOffset(owner, MainMenu.getTargetOffset(owner));
                owner.repaint();
                owner.serviceRepaints();
                MainMenu.setScrollingForward(owner, false);
                MainMenu.setScrolling(owner, false);
                MainMenu.onScrollFinished(owner);
                processQueue();
            } else {
                owner.repaint();
                owner.serviceRepaints();
            }
        }
    }
}
