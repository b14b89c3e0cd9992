/*
 * Marks a ResourceLoader ready, then sends it key code -5 through keyPressed.
 */
package prilavel.com;

final class SoftKeyTask implements Runnable {

    private final ResourceLoader screen;

    SoftKeyTask(ResourceLoader screen) {
        this.screen = screen;
    }

    public final void run() {
        ResourceLoader.setReady(screen, true);
        screen.keyPressed(-5);
    }
}
