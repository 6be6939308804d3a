// Stand-in for the old support library's ViewCompat (com.android.support:support-v4, not served
// here): the served graphview 4.2.2 calls it at run time. Hands on to androidx ViewCompat.
package android.support.v4.view;

import android.view.View;

public class ViewCompat {

    private ViewCompat() {
    }

    public static void postInvalidateOnAnimation(View view) {
        androidx.core.view.ViewCompat.postInvalidateOnAnimation(view);
    }
}
