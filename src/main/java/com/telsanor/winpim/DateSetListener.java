/*
 * Writes the picked date into the field in the short display pattern. The Date constructor takes
 * years since 1900 and a zero-based month, matching the picker's arguments.
 */
package com.telsanor.winpim;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import java.util.Date;

public class DateSetListener implements DatePickerDialog.OnDateSetListener {
	public final DatePickerClickListener clickListener;
	
	public DateSetListener(DatePickerClickListener clickListener) {
		this.clickListener = clickListener;
	}
    public void onDateSet(DatePicker view, int yr, int mon, int day) {
		clickListener.dateField.setText(clickListener.activity.utils.formatDate(new Date(yr - 1900, mon, day),
				clickListener.activity.getString(R.string.shortday)));
    }
}
