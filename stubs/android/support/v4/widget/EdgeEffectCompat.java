// Stand-in for the old support library's EdgeEffectCompat (com.android.support:support-v4, not
// served here): the served graphview 4.2.2 calls it at run time for its over-scroll glow. Hands
// on to android.widget.EdgeEffect.
package android.support.v4.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.EdgeEffect;

public class EdgeEffectCompat {

    private final EdgeEffect edgeEffect;

    public EdgeEffectCompat(Context context) {
        edgeEffect = new EdgeEffect(context);
    }

    public void setSize(int width, int height) {
        edgeEffect.setSize(width, height);
    }

    public boolean isFinished() {
        return edgeEffect.isFinished();
    }

    /** Returns true: a pull always changes the glow, so the host should redraw. */
    public boolean onPull(float deltaDistance) {
        edgeEffect.onPull(deltaDistance);
        return true;
    }

    /** Returns true when a glow was showing, so the host should redraw. */
    public boolean onRelease() {
        boolean wasShowing = !edgeEffect.isFinished();
        edgeEffect.onRelease();
        return wasShowing;
    }

    /** Returns true while the glow still animates, so the host should draw again. */
    public boolean draw(Canvas canvas) {
        return edgeEffect.draw(canvas);
    }
}
