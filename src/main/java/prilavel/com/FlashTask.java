/*
 * A timer task that does the same toggle: each tick inverts the BlinkCanvas cursor visibility flag
 * and requests a repaint of its canvas, so scheduling it periodically makes the cursor flash.
 */
package prilavel.com;

import java.util.TimerTask;

/**
 * Each tick flips the owner's cursor and repaints.
 */
final class FlashTask extends TimerTask
{
    private final BlinkCanvas owner;
    
    private FlashTask(final BlinkCanvas owner, final byte b) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        BlinkCanvas.setCursorVisible(this.owner, !BlinkCanvas.isCursorVisible(this.owner));
        BlinkCanvas.getCanvas(this.owner).repaint();
    }
    
    FlashTask(final BlinkCanvas flashScreen) {
        this(flashScreen, (byte) 0);
    }
}
