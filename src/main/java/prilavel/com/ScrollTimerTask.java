/*
 * A timer task that drives a ScrollList's scrolling animation. Each tick moves a shared offset by
 * two pixels and repaints the owner's canvas. The owner reads the offset and buffer back through
 * the static accessors, and sets the range that bounds the offset.
 */
package prilavel.com;

import java.util.TimerTask;

final class ScrollTimerTask extends TimerTask
{
    private int offset;
    private byte[] buffer;
    private int range;
    private final ScrollList owner;
    
    /**
     * The direction follows Settings.scrollForward. The offset wraps to 0 once its magnitude
     * reaches range, so with range 10 it goes 2, 4, 6, 8, 0. serviceRepaints makes the frame paint
     * before the tick returns.
     */
    public final void run() {
        ScrollList.setHandled(this.owner, true);
        if (Settings.scrollForward) {
            this.offset += 2;
            if (this.offset >= this.range) {
                this.offset = 0;
            }
        }
        else {
            this.offset -= 2;
            if (-this.offset >= this.range) {
                this.offset = 0;
            }
        }
        ScrollList.canvasOf(this.owner).repaint();
        ScrollList.canvasOf(this.owner).serviceRepaints();
    }
    
    public ScrollTimerTask(final ScrollList owner) {
        this.owner = owner;
        this.offset = 0;
        this.buffer = null;
    }
    
    public final byte[] getBuffer() {
        return this.buffer;
    }
    
    public final int getRange() {
        return this.range;
    }
    
    public final int getOffset() {
        return this.offset;
    }
    
    static byte[] bufferOf(final ScrollTimerTask scrollTimerTask) {
        return scrollTimerTask.buffer;
    }
    
    static int offsetOf(final ScrollTimerTask scrollTimerTask) {
        return scrollTimerTask.offset;
    }
    
    static byte[] setBuffer(final ScrollTimerTask scrollTimerTask, final byte[] buffer) {
        return scrollTimerTask.buffer = buffer;
    }
    
    static int setOffset(final ScrollTimerTask scrollTimerTask, final int offset) {
        return scrollTimerTask.offset = offset;
    }
    
    static int setRange(final ScrollTimerTask scrollTimerTask, final int range) {
        return scrollTimerTask.range = range;
    }
}
