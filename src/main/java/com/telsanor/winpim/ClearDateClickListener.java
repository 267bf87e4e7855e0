/*
 * Handles the date dialog's remove button by posting a ClearDateRunnable to the date field, so the
 * field is emptied on its UI thread.
 */
package com.telsanor.winpim;

import android.content.DialogInterface;

public class ClearDateClickListener implements DialogInterface.OnClickListener {
	public final DatePickerClickListener clickListener;
	
	public ClearDateClickListener(DatePickerClickListener clickListener) {
		this.clickListener = clickListener;
	}
	public void onClick(DialogInterface dialog, int buttonId) {
		clickListener.dateField.post(new ClearDateRunnable(this));
	}
}
