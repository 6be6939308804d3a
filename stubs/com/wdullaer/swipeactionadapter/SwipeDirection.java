// Stand-in for SwipeActionAdapter's SwipeDirection (com.wdullaer:swipeactionadapter), which no
// registry here serves. The directions a list row can be swiped in.
package com.wdullaer.swipeactionadapter;

public enum SwipeDirection {
    DIRECTION_FAR_LEFT,
    DIRECTION_NORMAL_LEFT,
    DIRECTION_NEUTRAL,
    DIRECTION_NORMAL_RIGHT,
    DIRECTION_FAR_RIGHT;

    public boolean isLeft() {
        return this == DIRECTION_NORMAL_LEFT || this == DIRECTION_FAR_LEFT;
    }

    public boolean isRight() {
        return this == DIRECTION_NORMAL_RIGHT || this == DIRECTION_FAR_RIGHT;
    }
}
