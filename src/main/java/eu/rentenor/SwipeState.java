package eu.rentenor;

/**
 * The state of a drag or a tap on the board: the dragged cell, its swap partner, the cell a tap
 * selected, where the finger went down, the axis (0 vertical, 1 horizontal, -1 none yet) and the
 * tile's offset along it. active is set once the drag has passed the swipe threshold.
 */
public class SwipeState {
    int fromCell;
    int toCell;
    int pendingCell;
    int downX;
    int downY;
    int axis;
    int offset;
    boolean active;

    public void reset() {
        fromCell = toCell = pendingCell = -1;
        downX = downY = -1;
        axis = -1;
        offset = 0;
        active = false;
    }
}
