package prilavel.com;

/**
 * Runs an animation that counts down steps, sleeping the owner's delay between frames. It repaints
 * the regions that change for the current mode.
 */
final class TransitionThread extends Thread
{
    private int steps;
    private boolean running;
    private final ResourceLoader owner;
    
    public TransitionThread(final ResourceLoader owner) {
        this.owner = owner;
        this.running = true;
        // steps is taken once at construction, so later changes on the owner do not affect a
        // running thread.
        this.steps = ResourceLoader.getSteps(owner);
        // animating stays false until the countdown reaches 0, and then it is set to true and a
        // full repaint follows.
        ResourceLoader.setAnimating(owner, false);
    }
    
    @Override
    public final void run() {
        while (this.running) {
            try {
                this.sleep(ResourceLoader.getDelay(this.owner));
                // The zero check comes before any decrement, so a thread started with 0 steps
                // finishes after one delay. A negative start value never reaches 0 and never
                // stops.
                if (this.steps == 0) {
                    this.running = false;
                    ResourceLoader.setAnimating(this.owner, true);
                    this.owner.repaint();
                    break;
                }
                // The mode blocks are separate ifs, not else-ifs. A block that calls setMode can
                // change the mode, so a later block may also run in the same tick.
                if (ResourceLoader.getMode(this.owner) == 0) {
                    ResourceLoader.setX(this.owner, ResourceLoader.getStep(this.owner));
                    --this.steps;
                    // Here the offset is twice the remaining steps times the step, so this mode
                    // covers double the distance.
                    ResourceLoader.setY(this.owner, 2 * this.steps * ResourceLoader.getStep(this.owner));
                    this.owner.repaint(0, 0, ResourceLoader.getWidth(this.owner), ResourceLoader.getHeight(this.owner));
                    // Each serviceRepaints flushes its strip before the next repaint is queued, so
                    // the two regions are not merged into one larger repaint.
                    this.owner.serviceRepaints();
                    this.owner.repaint(ResourceLoader.getRight(this.owner) - ResourceLoader.getWidth(this.owner), 0, ResourceLoader.getWidth(this.owner), ResourceLoader.getHeight(this.owner));
                    this.owner.serviceRepaints();
                }
                if (ResourceLoader.getMode(this.owner) == ResourceLoader.MODE_LEFT) {
                    ResourceLoader.setX(this.owner, ResourceLoader.getStep(this.owner));
                    --this.steps;
                    ResourceLoader.setY(this.owner, this.steps * ResourceLoader.getStep(this.owner));
                    this.owner.repaint(ResourceLoader.getLeft(this.owner), 0, ResourceLoader.getWidth(this.owner) - ResourceLoader.getLeft(this.owner), ResourceLoader.getHeight(this.owner));
                }
                if (ResourceLoader.getMode(this.owner) == ResourceLoader.MODE_UP) {
                    // setMode is given the base value, so the mode after this block depends on
                    // getBase.
                    ResourceLoader.setMode(this.owner, ResourceLoader.getBase(this.owner));
                    --this.steps;
                    ResourceLoader.setOffset(this.owner, 2 * this.steps * ResourceLoader.getBase(this.owner));
                    this.owner.repaint(0, 0, ResourceLoader.getRight(this.owner), ResourceLoader.getTop(this.owner));
                    this.owner.serviceRepaints();
                    this.owner.repaint(0, ResourceLoader.getTop(this.owner) + ResourceLoader.getGap(this.owner), ResourceLoader.getRight(this.owner), ResourceLoader.getHeight(this.owner) - (ResourceLoader.getTop(this.owner) + ResourceLoader.getGap(this.owner)));
                    this.owner.serviceRepaints();
                }
                if (ResourceLoader.getMode(this.owner) == ResourceLoader.MODE_RIGHT) {
                    ResourceLoader.setMode(this.owner, ResourceLoader.getBase(this.owner));
                    --this.steps;
                    ResourceLoader.setOffset(this.owner, this.steps * ResourceLoader.getBase(this.owner));
                    this.owner.repaint(0, ResourceLoader.getGap(this.owner), ResourceLoader.getRight(this.owner), ResourceLoader.getTop(this.owner) - ResourceLoader.getGap(this.owner));
                    this.owner.serviceRepaints();
                }
                if (ResourceLoader.getMode(this.owner) == ResourceLoader.MODE_STRIPES_V) {
                    int n = 0;
                    while (n < ResourceLoader.getCount(this.owner)) {
                        // Repaints each stripe before advancing. So the frame painted shows the
                        // position from before this tick's update.
                        this.owner.repaint(n * ResourceLoader.getSpacing(this.owner), 0, ResourceLoader.getSpacing(this.owner) - ResourceLoader.getLeft(this.owner) - ResourceLoader.getStep(this.owner), ResourceLoader.getHeight(this.owner));
                        this.owner.serviceRepaints();
                        ++n;
                    }
                    ResourceLoader.setX(this.owner, ResourceLoader.getStep(this.owner));
                    --this.steps;
                    ResourceLoader.setY(this.owner, this.steps * ResourceLoader.getStep(this.owner));
                }
                if (ResourceLoader.getMode(this.owner) == ResourceLoader.MODE_STRIPES_H) {
                    ResourceLoader.setMode(this.owner, ResourceLoader.getBase(this.owner));
                    --this.steps;
                    ResourceLoader.setOffset(this.owner, this.steps * ResourceLoader.getBase(this.owner));
                    for (int i = 0; i < ResourceLoader.getCount(this.owner); ++i) {
                        this.owner.repaint(0, i * ResourceLoader.getCellHeight(this.owner), ResourceLoader.getRight(this.owner), ResourceLoader.getCellHeight(this.owner) - ResourceLoader.getGap(this.owner) - ResourceLoader.getBase(this.owner));
                        this.owner.serviceRepaints();
                    }
                }
                if (ResourceLoader.getMode(this.owner) == ResourceLoader.MODE_DOWN) {
                    ResourceLoader.setMode(this.owner, ResourceLoader.getBase(this.owner));
                    --this.steps;
                    ResourceLoader.setOffset(this.owner, this.steps * ResourceLoader.getBase(this.owner));
                    this.owner.repaint(0, 0, ResourceLoader.getRight(this.owner), ResourceLoader.getTop(this.owner));
                }
                if (ResourceLoader.getMode(this.owner) == ResourceLoader.MODE_SHIFT) {
                    --this.steps;
                    ResourceLoader.setOffset(this.owner, this.steps * ResourceLoader.getBase(this.owner));
                    this.owner.repaint(ResourceLoader.getWidth(this.owner), ResourceLoader.getGap(this.owner) - ResourceLoader.getTop(this.owner), ResourceLoader.getRight(this.owner), ResourceLoader.getBase(this.owner));
                }
                if (ResourceLoader.getMode(this.owner) == ResourceLoader.MODE_CLOSE) {
                    ResourceLoader.setX(this.owner, ResourceLoader.getStep(this.owner));
                    --this.steps;
                    ResourceLoader.setY(this.owner, this.steps * ResourceLoader.getStep(this.owner));
                    this.owner.repaint(0, 0, ResourceLoader.getWidth(this.owner), ResourceLoader.getHeight(this.owner));
                }
                if (ResourceLoader.getMode(this.owner) == ResourceLoader.MODE_SPREAD) {
                    --this.steps;
                    ResourceLoader.setY(this.owner, this.steps * ResourceLoader.getStep(this.owner));
                    this.owner.repaint(ResourceLoader.getLeft(this.owner) - ResourceLoader.getWidth(this.owner), ResourceLoader.getTop(this.owner), ResourceLoader.getStep(this.owner), ResourceLoader.getHeight(this.owner));
                }
                // Reset mode copies step or base into the geometry fields and then repaints the
                // whole screen.
                if (ResourceLoader.getMode(this.owner) == ResourceLoader.MODE_RESET) {
                    ResourceLoader.setWidth(this.owner, ResourceLoader.getStep(this.owner));
                    ResourceLoader.setHeight(this.owner, ResourceLoader.getStep(this.owner));
                    ResourceLoader.setRight(this.owner, ResourceLoader.getStep(this.owner));
                    ResourceLoader.setLeft(this.owner, ResourceLoader.getStep(this.owner));
                    ResourceLoader.setBase(this.owner, ResourceLoader.getBase(this.owner));
                    ResourceLoader.setTop(this.owner, ResourceLoader.getBase(this.owner));
                    ResourceLoader.setGap(this.owner, ResourceLoader.getBase(this.owner));
                    ResourceLoader.setCount(this.owner, ResourceLoader.getBase(this.owner));
                    --this.steps;
                    this.owner.repaint();
                }
            }
            catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }
}
