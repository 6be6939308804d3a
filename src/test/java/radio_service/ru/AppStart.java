package radio_service.ru;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric, its host here: builds the launcher activity that the manifest
 * names and prints the title and the button labels of the screen it shows.
 * Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The first activity matching MAIN/LAUNCHER. get(0) throws if the manifest declares none.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0).get(0);
        Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and visible, so the views are attached as
        // on a device.
        Activity activity = Robolectric.buildActivity(cls, launcher).setup().get();
        System.out.println("Screen: " + activity.getTitle());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // Visibility is checked only on the button itself, so a visible button inside a hidden
        // group is still printed.
        if (view instanceof Button && view.getVisibility() == View.VISIBLE) {
            System.out.println("  [" + ((Button) view).getText() + "]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
