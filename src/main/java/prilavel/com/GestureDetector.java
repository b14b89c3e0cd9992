/*
 * Classifies a touch as a tap or a swipe from the press point and the latest move or release
 * point. Callers set the screen size, margins, side insets, edge threshold and swipe distance,
 * then call onPress and onMove or onRelease before detectGesture. Vertically the screen is a top
 * band (1), content (2) and bottom band (3), and sideZone further splits the bottom band. Results
 * are byte codes: 10 top tap, 20 content tap or short drag, 21 to 25 content swipes, 26 near the
 * left edge, 30 to 33 bottom-band hits, 0 when nothing matches.
 */
package prilavel.com;

public final class GestureDetector {

    private int topMargin = 0;
    private int bottomMargin = 0;
    private int sideZoneWidth = 0;
    private int centerZoneWidth = 0;
    private int edgeThreshold = 0;
    /**
     * -1 marks an unset coordinate; detectGesture returns 0 while any of the four point fields is
     * -1.
     */
    private int pressX = -1;
    private int pressY = -1;
    private int currentX = -1;
    private int currentY = -1;
    private int width = 0;
    private int height = 0;
    /**
     * Length in pixels a content drag must exceed to count as a swipe; set by
     * computeSwipeDistance.
     */
    private int swipeDistance = 0;

    public final byte detectGesture() {
        // A code is produced only when both points and a nonzero screen size are known.
        final boolean ok = pressX != -1 && pressY != -1 && currentX != -1 && currentY != -1 && width != 0 && height != 0;
        if (ok) {
            byte result = 0;
            byte zone = 0;
            byte swipeZone = 0;
            int curX;
            // Identical press and current points count as a tap, classified by the vertical band
            // of the point.
            if (pressX == currentX && pressY == currentY) {
                curX = currentX;
                zone = verticalZone(currentY);
                if (zone == 3) {
                    // For a tap both sideZone arguments are the same x.
                    final byte sideZone = sideZone(currentX, currentX);
                    if (sideZone == 1) {
                        return 31;
                    } else if (sideZone == 2) {
                        return 32;
                    } else if (sideZone == 3) {
                        return 33;
                    } else {
                        return 30;
                    }
                } else if (zone == 1) {
                    result = 10;
                } else if (zone == 2) {
                    // A content tap left of edgeThreshold reports 26 instead of 20.
                    if (isNearLeft(curX)) {
                        result = 26;
                    } else {
                        result = 20;
                    }
                }
                return result;
            }
            // A drag is classified only when both ends lie in the bottom band or both in the
            // content band; other pairs fall through to 0.
            int startX = pressX;
            int startY = pressY;
            curX = currentX;
            final int curY = currentY;
            final byte startZone = verticalZone(pressY);
            zone = verticalZone(currentY);
            if (startZone == 3 && zone == 3) {
                swipeZone = sideZone(startX, curX);
                if (swipeZone == 1) {
                    return 31;
                } else if (swipeZone == 2) {
                    return 32;
                } else if (swipeZone == 3) {
                    return 33;
                } else {
                    return 30;
                }
            } else if (startZone == 2 && zone == 2) {
                if (isNearLeft(startX)) {
                    return 26;
                }
                final int deltaX = curX - startX;
                final int deltaY = curY - startY;
                // Compares squared lengths to avoid a square root; e.g. with swipeDistance 36, a
                // drag of (30, 25) gives 900+625=1525 > 1296 and counts as a swipe.
                if (deltaX * deltaX + deltaY * deltaY > (swipeDistance * swipeDistance)) {
                    // Moves the press point to the current point so a continued drag is measured
                    // afresh from here and can report another swipe.
                    pressX = currentX;
                    pressY = currentY;
                    // slope of the swipe, scaled by 100
                    int slope = Integer.MAX_VALUE;
                    // A purely vertical drag keeps slope at Integer.MAX_VALUE and is treated as
                    // vertical.
                    if (deltaX != 0) {
                        slope = (deltaY * 100) / deltaX;
                        if (slope < 0) {
                            slope = -slope;
                        }
                    }
                    // A shallow drag is horizontal, e.g. delta (50, -20) gives slope 40: 22 if it
                    // went right, 24 if left.
                    if (slope < 58) {
                        if (curX > startX) {
                            return 22;
                        } else {
                            return 24;
                        }
                    }

                    // Slopes from 58 to 171 are diagonal; 172 or more is vertical, with 21 when y
                    // grew (downward on screen) and 23 otherwise.
                    if (slope < 172) {
                        // diagonal swipe
                        return 25;
                    } else if (curY > startY) {
                        return 21;
                    } else {
                        return 23;
                    }
                } else {
                    return 20;
                }
            }
        }
        return 0;
    }

    /**
     * e.g. height 320 and bottomMargin 40 put y=281 in band 3 and y=280 in band 2; y below
     * topMargin is band 1.
     */
    private byte verticalZone(int y) {
        if (y < topMargin) {
            return 1;
        }
        if (y > (height - bottomMargin)) {
            return 3;
        } else {
            return 2;
        }
    }

    /**
     * Zones: 1 at the left edge, 2 in a centred band centerZoneWidth wide, 3 at the right edge;
     * both points must share a zone.
     */
    private byte sideZone(int x1, int x2) {
        // With no insets set, every x gives 0 and bottom-band gestures report 30.
        if (sideZoneWidth > 0 || centerZoneWidth > 0) {
            final int leftBound = sideZoneWidth;
            // e.g. width 240 and centerZoneWidth 60 give a centre band from 90 to 150.
            final int centerLeft = width / 2 - centerZoneWidth / 2;
            final int centerRight = centerLeft + centerZoneWidth;
            final int rightBound = width - sideZoneWidth;
            // Right is tested before left and centre, so where the bands overlap a point resolves
            // to 3 first.
            if (x1 >= rightBound && x2 >= rightBound) {
                return 3;
            }
            if (x1 <= leftBound && x2 <= leftBound) {
                return 1;
            }
            if (x1 >= centerLeft && x1 <= centerRight
                    && x2 >= centerLeft && x2 <= centerRight) {
                return 2;
            }
        }
        return 0;
    }

    private boolean isNearLeft(int x) {
        if (x < edgeThreshold) {
            return true;
        }
        return false;
    }

    /**
     * Negative coordinates are stored as -1, which detectGesture treats as unset.
     */
    public final void onPress(int x, int y) {
        pressX = x >= 0 ? x : -1;
        pressY = y >= 0 ? y : -1;
    }

    /**
     * onRelease and onMove both update only the current point, leaving the press point as it was.
     */
    public final void onRelease(int x, int y) {
        currentX = x >= 0 ? x : -1;
        currentY = y >= 0 ? y : -1;
    }

    public final void onMove(int x, int y) {
        currentX = x >= 0 ? x : -1;
        currentY = y >= 0 ? y : -1;
    }

    public final void setTopMargin(int margin) {
        topMargin = margin > 0 ? margin : 0;
    }

    public final void setBottomMargin(int margin) {
        bottomMargin = margin > 0 ? margin : 0;
    }

    public final void setSideInsets(int sideWidth, int centerWidth) {
        sideZoneWidth = sideWidth > 0 ? sideWidth : 0;
        centerZoneWidth = centerWidth > 0 ? centerWidth : 0;
    }

    /**
     * Unlike the other setters a negative value is kept, and then isNearLeft is false for every x
     * of zero or more.
     */
    public final void resetEdgeThreshold(int threshold) {
        edgeThreshold = threshold;
    }

    /**
     * Reads both margins, so they should be set before this call; a height of zero or less leaves
     * the old distance.
     */
    public final void computeSwipeDistance(int percent, int screenHeight) {
        if (screenHeight <= 0) {
            return;
        } else {
            // Sets the swipe threshold to percent of the content height; e.g. 15% of 320 - 40 - 40
            // gives 36 pixels.
            swipeDistance = (screenHeight - bottomMargin - topMargin) * percent / 100;
            return;
        }
    }

    public final void setScreenSize(int width, int height) {
        // A zero width or height makes detectGesture return 0.
        this.width = width > 0 ? width : 0;
        this.height = height > 0 ? height : 0;
    }
}
