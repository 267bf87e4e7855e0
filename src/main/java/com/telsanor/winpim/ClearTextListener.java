/*
 * Empties a date field when the date dialog's remove button is pressed, by posting a
 * ClearTextRunnable to that field.
 */
package com.telsanor.winpim;

import android.content.DialogInterface;
import android.widget.EditText;

class ClearTextListener implements DialogInterface.OnClickListener {
	final EditText editText;

	ClearTextListener(EventActivity activity, EditText editText) {
		this.editText = editText;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		editText.post(new ClearTextRunnable(this));
	}
}
