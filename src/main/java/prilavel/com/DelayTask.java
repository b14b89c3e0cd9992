package prilavel.com;

import java.util.TimerTask;

/**
 * Closes a PopupBox once its delay has passed. The About popup (type 10) is also taken off its
 * AboutScreen.
 */
public final class DelayTask extends TimerTask {
    private PopupBox box;

    public DelayTask(PopupBox popup) {
        box = popup;
    }

    public final void run() {
        box.dismiss();
        // This runs on the timer thread. A type 10 host is cast to AboutScreen, so type 10 may
        // only be used with an AboutScreen host.
        if (PopupBox.typeOf(box) == 10) {
            AboutScreen.setShowing((AboutScreen) PopupBox.hostOf(box), false);
        }
    }
}
