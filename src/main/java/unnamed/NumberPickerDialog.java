/*
 * Shows a modal dialog with a NumberPicker bounded by min and max and the unit text beside it. On
 * OK the picked value goes to the listener together with the caller's id, so one listener can
 * serve several fields. Cancel only closes the dialog.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

/** Asks for a whole number between min and max and hands it to the listener with the given id. */
public class NumberPickerDialog {
    public interface OnNumberSetListener {
        void onNumberSet(int id, int value);
    }

    /**
     * Read when OK is pressed, not when show is called, so it must be set by then.
     */
    public OnNumberSetListener listener;

    public void setListener(OnNumberSetListener listener) {
        this.listener = listener;
    }

    public void show(Context context, String title, String unit, int min, int max, int current, final int id) {
        final NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setValue(current);
        TextView unitLabel = new TextView(context);
        unitLabel.setText(unit);
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER);
        layout.addView(picker);
        layout.addView(unitLabel);
        new AlertDialog.Builder(context).setTitle(title).setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dropping focus makes the picker take in a number still being typed in
                        // its text field, so getValue returns what the user sees.
                        picker.clearFocus();
                        listener.onNumberSet(id, picker.getValue());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }
}
