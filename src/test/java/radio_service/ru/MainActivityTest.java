/*
 * Checks the launcher screen: on start it requests fine location permission, and each of its three
 * buttons starts its own screen.
 */
package radio_service.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherAsksForLocationAndEachButtonStartsItsScreen() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // Only the last permission request is inspected, and fine location must be among its
        // permissions.
        assertTrue(Arrays.asList(shadow.getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));

        int[] buttons = {R.id.buttonRead, R.id.buttonWrite, R.id.buttonDataBase};
        Class<?>[] screens = {ReadActivity.class, WriteActivity.class, DataBaseActivity.class};
        // Buttons and screens are paired by index, and getNextStartedActivity consumes each
        // started intent, so each click is matched to the screen it starts.
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        }
    }
}
