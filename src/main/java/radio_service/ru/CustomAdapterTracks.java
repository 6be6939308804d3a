package radio_service.ru;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * The adapter behind the track lists of ReadActivity, DataBaseActivity and TrackActivity.
 */
public class CustomAdapterTracks extends ArrayAdapter<String> {
    /**
     * Adds nothing to ArrayAdapter. The resource must be a layout whose root is a TextView,
     * because no field id is given.
     */
    public CustomAdapterTracks(Context context, int resource, List<String> objects) {
        super(context, resource, objects);
    }
}
