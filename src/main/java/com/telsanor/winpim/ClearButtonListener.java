/*
 * Handles a dialog button click by posting a ClearFieldRunnable to the target field, which empties
 * the field later on that view's UI queue.
 */
package com.telsanor.winpim;

import android.content.DialogInterface;
import android.widget.EditText;

public class ClearButtonListener implements DialogInterface.OnClickListener {

    public final EditText target;

    public ClearButtonListener(TaskActivity activity, EditText targetView) {
        this.target = targetView;
    }

    @Override
    public void onClick(DialogInterface dlg, int which) {
        target.post(new ClearFieldRunnable(this));
    }
}
