/*
 * Plain SimpleAdapter: in each row map, the values under the from keys are bound, in the same
 * order, to the views whose ids are in to.
 */
package unnamed;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * Rows of linked or found items (keys icon, subject, time_loc, id) in R.layout.list_item. Only the
 * first to.length keys are shown; "id" stays in the row for the click listener.
 */
public class EventListAdapter extends SimpleAdapter {
    public EventListAdapter(Context context, List<Map<String, Object>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
    }
}
