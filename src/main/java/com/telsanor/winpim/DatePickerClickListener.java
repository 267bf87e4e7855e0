/*
 * Opens a date picker for one date field. The picker starts at the field's date when it parses in
 * the short display pattern; otherwise it shows whatever the activity's shared calendar last held,
 * which starts as now. DateSetListener writes the chosen date back, and the negative button,
 * labelled remove, clears the field through ClearDateClickListener.
 */
package com.telsanor.winpim;

import android.app.DatePickerDialog;
import android.view.View;
import android.widget.EditText;

import java.util.Calendar;
import java.util.Date;

public class DatePickerClickListener implements View.OnClickListener {
	public final ContactActivity activity;
	public final EditText dateField;
	
	public DatePickerClickListener(ContactActivity activity, EditText dateField) {
		this.activity = activity;
		this.dateField = dateField;
	}
	
    @Override
    public void onClick(View view) {
		Date dt = activity.utils.parseDate(""+ dateField.getText(), activity.getString(R.string.shortday));
		if (dt != null) {
			activity.calendar.setTime(dt);
		}
		DatePickerDialog dateDialog = new DatePickerDialog(activity, new DateSetListener(this),
				activity.calendar.get(Calendar.YEAR), activity.calendar.get(Calendar.MONTH), activity.calendar.get(Calendar.DAY_OF_MONTH));
		dateDialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, activity.getString(R.string.remove), new ClearDateClickListener(this));
		dateDialog.show();
    }
}
