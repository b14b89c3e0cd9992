/*
 * Animates a screen transition on a ResourceLoader canvas from a background thread. The
 * constructor takes the step count from the owner's cell size and clears the owner's ready flag.
 * run then sleeps one frame delay per step and advances the owner's offsets, strip sizes or fan
 * wedges according to its mode. It repaints only the regions that changed, and finishes when the
 * countdown runs out. All animation state lives in the owner, and this class changes it only
 * through the owner's static accessors.
 */
package prilavel.com;

final class TransitionThread extends Thread
{
    /**
     * Remaining frames. Each pass through a matching mode block takes one off, so a cell size of n
     * gives n moving frames plus one final sleep before finishing.
     */
    private int steps;
    private boolean running;
    private final ResourceLoader owner;
    
    public TransitionThread(final ResourceLoader owner) {
        this.owner = owner;
        this.running = true;
        // A larger cell size therefore means a longer transition.
        this.steps = ResourceLoader.getCellSize(owner);
        // ready stays false until the countdown reaches 0, and then it is set to true and a
        // full repaint follows.
        ResourceLoader.setReady(owner, false);
    }
    
    @Override
    public final void run() {
        // Only the thread itself clears running, when the countdown ends.
        while (this.running) {
            try {
                // sleep pauses the current thread, which is this transition thread. The delay
                // comes before the check, so even the finishing pass waits one frame.
                this.sleep(ResourceLoader.getFrameDelay(this.owner));
                if (this.steps == 0) {
                    this.running = false;
                    ResourceLoader.setReady(this.owner, true);
                    this.owner.repaint();
                    // Leaving at once keeps any mode block from running with steps at 0 and taking
                    // the count below zero.
                    break;
                }
                // The mode blocks are separate ifs, not else-ifs; none of them changes the mode.
                if (ResourceLoader.getMode(this.owner) == ResourceLoader.MODE_V_CENTRE) {
                    ResourceLoader.addOffsetX(this.owner, ResourceLoader.getCols(this.owner));
                    --this.steps;
                    ResourceLoader.setStripWidth(this.owner, 2 * this.steps * ResourceLoader.getCols(this.owner));
                    this.owner.repaint(0, 0, ResourceLoader.getOffsetX(this.owner), ResourceLoader.getHeight(this.owner));
                    // Servicing after each band paints the two regions one at a time rather than
                    // leaving them to be merged into a single request that spans the middle.
                    this.owner.serviceRepaints();
                    this.owner.repaint(ResourceLoader.getWidth(this.owner) - ResourceLoader.getOffsetX(this.owner), 0, ResourceLoader.getOffsetX(this.owner), ResourceLoader.getHeight(this.owner));
                    this.owner.serviceRepaints();
                }
                if (ResourceLoader.getMode(this.owner) == ResourceLoader.MODE_V_SPLIT) {
                    ResourceLoader.addOffsetX(this.owner, ResourceLoader.getCols(this.owner));
                    --this.steps;
                    // Split mode shrinks the strip to steps * cols and repaints only the band
                    // between the strip's right edge and offsetX.
                    ResourceLoader.setStripWidth(this.owner, this.steps * ResourceLoader.getCols(this.owner));
                    this.owner.repaint(ResourceLoader.getStripWidth(this.owner), 0, ResourceLoader.getOffsetX(this.owner) - ResourceLoader.getStripWidth(this.owner), ResourceLoader.getHeight(this.owner));
                }
                // Vertical counterpart of the centre opening. It repaints the top band down to
                // offsetY and the band from the bottom of the centred strip to the bottom edge.
                if (ResourceLoader.getMode(this.owner) == ResourceLoader.MODE_H_CENTRE) {
                    ResourceLoader.addOffsetY(this.owner, ResourceLoader.getRows(this.owner));
                    --this.steps;
                    ResourceLoader.setStripHeight(this.owner, 2 * this.steps * ResourceLoader.getRows(this.owner));
                    this.owner.repaint(0, 0, ResourceLoader.getWidth(this.owner), ResourceLoader.getOffsetY(this.owner));
                    this.owner.serviceRepaints();
                    this.owner.repaint(0, ResourceLoader.getOffsetY(this.owner) + ResourceLoader.getStripHeight(this.owner), ResourceLoader.getWidth(this.owner), ResourceLoader.getHeight(this.owner) - (ResourceLoader.getOffsetY(this.owner) + ResourceLoader.getStripHeight(this.owner)));
                    this.owner.serviceRepaints();
                }
                // Horizontal split: repaints the rows from the strip's bottom edge down to
                // offsetY.
                if (ResourceLoader.getMode(this.owner) == ResourceLoader.MODE_H_SPLIT) {
                    ResourceLoader.addOffsetY(this.owner, ResourceLoader.getRows(this.owner));
                    --this.steps;
                    ResourceLoader.setStripHeight(this.owner, this.steps * ResourceLoader.getRows(this.owner));
                    this.owner.repaint(0, ResourceLoader.getStripHeight(this.owner), ResourceLoader.getWidth(this.owner), ResourceLoader.getOffsetY(this.owner) - ResourceLoader.getStripHeight(this.owner));
                    this.owner.serviceRepaints();
                }
                // Column mode repaints each of the stepCount columns, spaced savedCols apart and
                // savedCols - stripWidth - cols wide, before advancing. Each frame therefore
                // paints with the width left by the previous pass, and the last shrink is covered
                // by the full repaint at the end.
                if (ResourceLoader.getMode(this.owner) == ResourceLoader.MODE_V_COLUMNS) {
                    int n = 0;
                    while (n < ResourceLoader.getStepCount(this.owner)) {
                        this.owner.repaint(n * ResourceLoader.getSavedCols(this.owner), 0, ResourceLoader.getSavedCols(this.owner) - ResourceLoader.getStripWidth(this.owner) - ResourceLoader.getCols(this.owner), ResourceLoader.getHeight(this.owner));
                        this.owner.serviceRepaints();
                        ++n;
                    }
                    ResourceLoader.addOffsetX(this.owner, ResourceLoader.getCols(this.owner));
                    --this.steps;
                    ResourceLoader.setStripWidth(this.owner, this.steps * ResourceLoader.getCols(this.owner));
                }
                // Row-steps mode advances first and then repaints each of the stepCount row bands,
                // spaced savedRows apart, using the new strip height. This is the reverse of the
                // order in column mode.
                if (ResourceLoader.getMode(this.owner) == ResourceLoader.MODE_H_STEPS) {
                    ResourceLoader.addOffsetY(this.owner, ResourceLoader.getRows(this.owner));
                    --this.steps;
                    ResourceLoader.setStripHeight(this.owner, this.steps * ResourceLoader.getRows(this.owner));
                    for (int i = 0; i < ResourceLoader.getStepCount(this.owner); ++i) {
                        this.owner.repaint(0, i * ResourceLoader.getSavedRows(this.owner), ResourceLoader.getWidth(this.owner), ResourceLoader.getSavedRows(this.owner) - ResourceLoader.getStripHeight(this.owner) - ResourceLoader.getRows(this.owner));
                        this.owner.serviceRepaints();
                    }
                }
                // Bottom wipe repaints everything from the top down to offsetY. Without
                // serviceRepaints, this request may be merged with the next frame's.
                if (ResourceLoader.getMode(this.owner) == ResourceLoader.MODE_H_BOTTOM_WIPE) {
                    ResourceLoader.addOffsetY(this.owner, ResourceLoader.getRows(this.owner));
                    --this.steps;
                    ResourceLoader.setStripHeight(this.owner, this.steps * ResourceLoader.getRows(this.owner));
                    this.owner.repaint(0, 0, ResourceLoader.getWidth(this.owner), ResourceLoader.getOffsetY(this.owner));
                }
                // Top wipe leaves the offsets unchanged and repaints one band, rows tall, starting
                // at stripHeight - offsetY. The band moves up as the strip shrinks.
                if (ResourceLoader.getMode(this.owner) == ResourceLoader.MODE_H_TOP_WIPE) {
                    --this.steps;
                    ResourceLoader.setStripHeight(this.owner, this.steps * ResourceLoader.getRows(this.owner));
                    this.owner.repaint(ResourceLoader.getOffsetX(this.owner), ResourceLoader.getStripHeight(this.owner) - ResourceLoader.getOffsetY(this.owner), ResourceLoader.getWidth(this.owner), ResourceLoader.getRows(this.owner));
                }
                // Right wipe widens the repainted area from the left edge to offsetX.
                if (ResourceLoader.getMode(this.owner) == ResourceLoader.MODE_V_RIGHT_WIPE) {
                    ResourceLoader.addOffsetX(this.owner, ResourceLoader.getCols(this.owner));
                    --this.steps;
                    ResourceLoader.setStripWidth(this.owner, this.steps * ResourceLoader.getCols(this.owner));
                    this.owner.repaint(0, 0, ResourceLoader.getOffsetX(this.owner), ResourceLoader.getHeight(this.owner));
                }
                // Left wipe mirrors the top wipe: the offsets stay put, and one band cols wide is
                // repainted at x = stripWidth - offsetX, starting at offsetY, for the full height.
                if (ResourceLoader.getMode(this.owner) == ResourceLoader.MODE_V_LEFT_WIPE) {
                    --this.steps;
                    ResourceLoader.setStripWidth(this.owner, this.steps * ResourceLoader.getCols(this.owner));
                    this.owner.repaint(ResourceLoader.getStripWidth(this.owner) - ResourceLoader.getOffsetX(this.owner), ResourceLoader.getOffsetY(this.owner), ResourceLoader.getCols(this.owner), ResourceLoader.getHeight(this.owner));
                }
                // Fan mode moves the eight wedges toward the centre and then repaints the whole
                // screen.
                if (ResourceLoader.getMode(this.owner) == ResourceLoader.MODE_FAN) {
                    // Wedges 0 and 1 grow and 2 and 3 shrink by cols; wedges 4 and 5 shrink and 6
                    // and 7 grow by rows.
                    ResourceLoader.addWedge0(this.owner, ResourceLoader.getCols(this.owner));
                    ResourceLoader.addWedge1(this.owner, ResourceLoader.getCols(this.owner));
                    ResourceLoader.subWedge2(this.owner, ResourceLoader.getCols(this.owner));
                    ResourceLoader.subWedge3(this.owner, ResourceLoader.getCols(this.owner));
                    ResourceLoader.subWedge4(this.owner, ResourceLoader.getRows(this.owner));
                    ResourceLoader.subWedge5(this.owner, ResourceLoader.getRows(this.owner));
                    ResourceLoader.addWedge6(this.owner, ResourceLoader.getRows(this.owner));
                    ResourceLoader.addWedge7(this.owner, ResourceLoader.getRows(this.owner));
                    --this.steps;
                    this.owner.repaint();
                }
            }
            catch (InterruptedException ex) {
                // An interrupted sleep is printed and the loop goes round again with running still
                // true. An interrupt therefore does not stop the transition; only the countdown
                // does.
                ex.printStackTrace();
            }
        }
    }
}
