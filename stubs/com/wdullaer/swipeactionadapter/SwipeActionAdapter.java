// Stand-in for SwipeActionAdapter (com.wdullaer:swipeactionadapter), which no registry here
// serves. The app only implements its listener and declares an unused field of this type, so
// only the listener interface is kept.
package com.wdullaer.swipeactionadapter;

public class SwipeActionAdapter {

    public interface SwipeActionListener {
        boolean hasActions(int position, SwipeDirection direction);

        boolean shouldDismiss(int position, SwipeDirection direction);

        void onSwipe(int[] position, SwipeDirection[] direction);
    }
}
