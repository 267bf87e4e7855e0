/*
 * Spinner adapter over style names. Entries above position 0 are painted with colours that
 * CalendarStore loads from its settings, and the closed view and the drop-down rows go through the
 * same paint step.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/** The event styles (position = style number), each above 0 in its colours as the event lists show them. */
public class StyleSpinnerAdapter extends ArrayAdapter<String> {
    public CalendarStore colorStyles;

    public StyleSpinnerAdapter(Context context, List<String> styles) {
        super(context, android.R.layout.simple_spinner_item, styles);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Settings are loaded once here, so later changes are not seen by this adapter.
        colorStyles = new CalendarStore(context);
        colorStyles.loadSettings();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return paint(position, super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return paint(position, super.getDropDownView(position, convertView, parent));
    }

    public View paint(int position, View view) {
        TextView text = (TextView) view;
        // Both branches set both colours, because views are recycled and would otherwise keep
        // another style's colours. The background comes from textColor and the text from
        // backColor.
        if (position > 0) {
            text.setBackgroundColor(colorStyles.textColor(position));
            text.setTextColor(colorStyles.backColor(position));
        } else {
            text.setBackgroundColor(Color.TRANSPARENT);
            text.setTextColor(Color.BLACK);
        }
        return view;
    }
}
