/*
 * Draws a vertical scroll indicator for a list of equally sized items and tracks that list's
 * scroll offset in pixels. setItems and setBarSize supply the item counts and the track size.
 * recalculate derives the scale, bar length and step from them, and updateBar turns the current
 * offset into a bar position. scrollUp, scrollDown and scrollTo move the offset, which runs from 0
 * down to the negative minPos. paint draws the bar at originX, originY plus that position, but
 * only when there are more items than fit.
 */
package prilavel.com;

import javax.microedition.lcdui.Graphics;

public final class ScrollBar
{
    private int scale;
    private int range;
    /**
     * Pixel offset of the list. It is 0 at the top and negative when scrolled, and is kept between
     * minPos and 0.
     */
    private int position;
    private int contentHeight;
    private int span;
    private boolean needsLayout;
    private int originX;
    private int originY;
    private int barWidth;
    private int step;
    private int trackHeight;
    /**
     * Bar offset from the top of the track, in pixels.
     */
    private int barPos;
    private int barLength;
    private int total;
    private int visibleCount;
    private int itemSize;
    private int minPos;
    private int borderColor;
    private int barColor;
    private boolean drawBorder;
    
    public ScrollBar(final MBook mBook) {
        // needsLayout starts true, so the first paint computes the layout from these defaults: 20
        // items of 20 pixels with 10 visible, which gives range 10.
        this.needsLayout = true;
        this.originX = 0;
        this.originY = 20;
        this.barWidth = 4;
        this.trackHeight = 100;
        this.borderColor = Settings.colorBorder;
        this.barColor = Settings.colorMenuSelected;
        this.position = 0;
        this.total = 20;
        this.visibleCount = 10;
        this.itemSize = 20;
        this.scale = 1;
        this.step = 0;
        this.drawBorder = false;
    }
    
    /**
     * Nothing is recomputed when every item fits (range 0 or less), and paint then draws nothing.
     * Worked example with 15 items of 10 pixels, 10 visible and a 100-pixel track: range is 5,
     * contentHeight 150, span 100 and scale 1. The leftover 50 pixels shrink the bar by 50 - 50/3
     * = 34, giving length 66. step then becomes (100 - 66) / 5 = 6 pixels per item.
     */
    private void recalculate() {
        this.range = this.total - this.visibleCount;
        if (this.range > 0) {
            this.minPos = -(this.itemSize * this.range);
            this.contentHeight = this.itemSize * this.total;
            this.span = this.itemSize * this.visibleCount;
            // scale is content pixels per track pixel, rounded. For example, 30 items of 20 with a
            // 100 track gives contentHeight 600 and scale 6.
            this.scale = divRound(this.contentHeight, this.trackHeight);
            int div = 0;
            final int div2;
            if ((div2 = divRound(this.contentHeight - this.trackHeight * this.scale, this.scale)) != 0) {
                int n = Math.abs(this.span / div2);
                if (n < 3) {
                    n = 3;
                }
                div = div2 - div2 / n;
                div /= this.scale;
            }
            this.barLength = divRound(this.span, this.scale) - div;
            this.barLength = ((this.barLength < 3) ? 3 : this.barLength);
            if (this.scale <= 2) {
                this.step = (this.trackHeight - this.barLength) / this.range;
            }
            else if ((div = divRound(this.trackHeight * this.scale - this.contentHeight, this.scale << 1)) != 0) {
                this.step = divRound(this.range, div);
                this.step *= this.itemSize;
            }
            else {
                this.step = 0;
            }
        }
        this.needsLayout = false;
    }
    
    public final void paint(final Graphics graphics) {
        if (this.needsLayout) {
            this.recalculate();
        }
        if (this.range > 0) {
            graphics.setColor(this.barColor);
            graphics.fillRect(this.originX, this.barPos + this.originY, this.barWidth, this.barLength);
            if (this.drawBorder) {
                graphics.setColor(this.borderColor);
                graphics.drawRect(this.originX, this.originY, this.barWidth, this.trackHeight);
            }
        }
    }
    
    public final void resetBorder(final boolean b) {
        this.drawBorder = false;
    }
    
    public final void setBarColor(final int color) {
        this.barColor = color;
    }
    
    public final void setOrigin(final int originX, final int originY) {
        this.originX = originX;
        this.originY = originY;
    }
    
    public final boolean setItems(final int total, final int visibleCount, final int itemSize) {
        this.total = total;
        this.visibleCount = visibleCount;
        this.itemSize = itemSize;
        this.recalculate();
        this.updateBar();
        return true;
    }
    
    public final boolean setBarSize(final int barWidth, final int trackHeight) {
        this.barWidth = barWidth;
        this.trackHeight = trackHeight;
        this.recalculate();
        this.updateBar();
        return true;
    }
    
    /**
     * Returns false when already at the top. A move that would reach or pass 0 snaps to the top
     * and puts the bar at 0.
     */
    public final boolean scrollUp() {
        if (this.position == 0) {
            return false;
        }
        if (this.position + this.itemSize < 0) {
            this.position += this.itemSize;
            this.updateBar();
        }
        else {
            this.position = 0;
            this.barPos = 0;
        }
        return true;
    }
    
    /**
     * Mirrors scrollUp. The last step snaps to minPos and pins the bar to the end of the track.
     */
    public final boolean scrollDown() {
        if (this.position == this.minPos) {
            return false;
        }
        if (this.position - this.itemSize > this.minPos) {
            this.position -= this.itemSize;
            this.updateBar();
        }
        else {
            this.position = this.minPos;
            this.barPos = this.trackHeight - this.barLength;
        }
        return true;
    }
    
    /**
     * index is an item index and is clamped to range. In the 15-item example, scrollTo(8) lands on
     * item 5, position -50. A negative index, or a negative range when everything fits, returns
     * false and changes nothing.
     */
    public final boolean scrollTo(int index) {
        index = ((index > this.range) ? this.range : index);
        if (index < 0) {
            return false;
        }
        this.position = -(index * this.itemSize);
        this.updateBar();
        return true;
    }
    
    private void updateBar() {
        // With scale up to 2 the bar moves step pixels per item scrolled; in the example, position
        // -30 gives barPos 18.
        if (this.scale <= 2) {
            this.barPos = -(this.step * (this.position / this.itemSize));
        }
        else {
            this.barPos = divRound(-this.position, this.scale);
            if (this.step != 0) {
                this.barPos -= this.position / this.step;
            }
        }
        // Keeps the bar inside the track. The last position pins it to the very end so rounding
        // cannot leave a gap: at position -50 the example's 30 becomes 100 - 66 = 34.
        if (this.barPos + this.barLength > this.trackHeight || this.position == this.minPos) {
            this.barPos = this.trackHeight - this.barLength;
        }
    }
    
    /**
     * Integer division rounded to nearest for positive operands, with an exact half rounded down:
     * 200/6 gives 33 and 7/2 gives 3. A negative dividend makes the remainder non-positive, so the
     * result is plain truncation toward zero. A zero divisor returns 0 instead of throwing.
     */
    private static int divRound(final int dividend, final int divisor) {
        if (divisor == 0) {
            return 0;
        }
        int quotient = dividend / divisor;
        if (dividend % divisor > Math.abs(divisor) / 2) {
            quotient = ((divisor > 0) ? (quotient + 1) : (quotient - 1));
        }
        return quotient;
    }
}
