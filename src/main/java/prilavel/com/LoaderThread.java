package prilavel.com;

/**
 * Background thread that prepares the about screen's data
 * and then shows a popup on it.
 */
final class LoaderThread extends Thread {
    private final AboutScreen owner;

    public LoaderThread(AboutScreen owner) {
        this.owner = owner;
    }

    public final void run() {
        // Builds the data from the first two source entries and the separator.
        AboutScreen.setData(owner, 
            AboutScreen.buildData(owner, 
                AboutScreen.getSource(owner).get(0), 
                AboutScreen.getSource(owner).get(1), 
                AboutScreen.getSeparator(owner)
            )
        );

        // If the screen was waiting, the data just built is dropped and a repaint is forced
        // synchronously. In that case the popup below receives null data.
        if (AboutScreen.isWaiting(owner)) {
            AboutScreen.setWaiting(owner, false);
            AboutScreen.setData(owner, (byte[]) null);
            owner.repaint();
            owner.serviceRepaints();
        }

        AboutScreen.setShowing(owner, true);
        AboutScreen.setPopup(owner, new PopupBox(AboutScreen.getBook(owner)));
        
        PopupBox popup = AboutScreen.getPopup(owner);
        AboutScreen target = AboutScreen.getTarget(owner);
        byte[] data = AboutScreen.getData(owner);
        
        popup.show(target, (byte) 10, data, (byte) 2, (byte) 0, 4000);
    }
}
