package prilavel.com;

import java.util.TimerTask;

/**
 * Each tick flips the owner's flash state and repaints.
 */
final class FlashTask extends TimerTask
{
    private final FlashScreen owner;
    
    private FlashTask(final FlashScreen owner, final byte b) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        FlashScreen.setFlashing(this.owner, !FlashScreen.isFlashing(this.owner));
        FlashScreen.getCanvas(this.owner).repaint();
    }
    
    FlashTask(final FlashScreen flashScreen) {
        this(flashScreen, (byte) 0);
    }
}
