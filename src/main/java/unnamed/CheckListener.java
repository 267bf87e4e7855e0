/*
 * Callback for a press on a list row's check box or expand icon.
 */
package unnamed;

import android.widget.CheckBox;

/** Told when a row's check box (id 1) or expand icon (id 2) is pressed. */
public interface CheckListener {
    void onCheckChanged(int id, CheckBox checkBox, int position);
}
