/*
 * Clears a BookView's busy flag, reapplies its current position with a false flag, resets the
 * result list, goes to page 0 and repaints.
 */
package prilavel.com;

import java.util.TimerTask;

final class ViewRefreshTask extends TimerTask {

    private final BookView view;

    public ViewRefreshTask(BookView view) {
        this.view = view;
    }

    public final void run() {
        BookView.setBusy(view, false);
        BookView.setPosition(view, BookView.getPosition(view), false);
        BookView.getResultList(view).reset();
        BookView.setPage(view, 0);
        view.repaint();
    }
}
