/*
 * Lets the user edit an item's repeat rule and returns it to the calling activity. onCreate reads
 * the start date, type, mask, interval, end date and an optional regen flag from the intent
 * extras. It binds the widgets and fills the spinner, then installs listeners before restoreState
 * copies the stored values into the widgets. Every widget change leads to updateInfoText, which
 * reads the widgets back through getWeekMask and getEndDate and shows a description. Back reads
 * the same widget state and returns it under the same extra keys as a RESULT_OK intent.
 */
package com.telsanor.winpim;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import unnamed.AppUtils;
import unnamed.CalendarFields;
import unnamed.CalendarStore;
import unnamed.NumberPickerDialog;
import unnamed.TaskDatabase;

/**
 * Implements the number-picker callback so the interval dialog opened by openIntervalPicker can
 * report its value back to this activity.
 */
public class RepeatActivity extends Activity implements NumberPickerDialog.OnNumberSetListener {
	/**
	 * These keys are used both for the extras read in onCreate and for the result built in Back,
	 * so a caller reads the result under the same names it sent.
	 */
	public static final String cn_Date = "date";
	public static final String cn_Type = "type";
	public static final String cn_Mask = "mask";
	public static final String cn_Interval = "interval";
	public static final String cn_End = "end";
	public static final String cn_Regen = "regen";
	
	public AppUtils dateUtil = new AppUtils();
	/**
	 * Both describers are built in onCreate with this activity as argument, so they are null until
	 * then. repeatDescriber serves normal repeats and regenDescriber serves regenerating ones.
	 */
	public CalendarStore repeatDescriber;
	public TaskDatabase regenDescriber;
	public Calendar calendar = Calendar.getInstance();
	public CalendarFields lunarHelper = new CalendarFields();
	
	/**
	 * The order in which onCreate adds these labels fixes the type codes used everywhere else: 0
	 * no repeat, 1 daily, 2 weekly, 3 monthly, 4 yearly.
	 */
	public List<String> spinnerItems = new ArrayList<String>();
	
	/**
	 * These hold the values from the launching intent. startDate and endDate differ in format:
	 * startDate is parsed with the shortday pattern, while endDate is parsed with AppUtils'
	 * default parse.
	 */
	public String startDate = "";
	public int repeatType = 0;
	/**
	 * For type 2 this mask has one bit per weekday index 0 to 6. For types 3 and 4 it holds the
	 * index 0 to 4 of the chosen monthly or yearly option radio.
	 */
	public int repeatMask = 0;
	public int interval = 0;
	/**
	 * The value -1 means the caller sent no regen extra. It keeps the regen row hidden and keeps
	 * the regen key out of the result.
	 */
	public int regenFlag = -1;
	public String endDate = "";
	
	public TextView infoLabel;
	public CheckBox regenCheckBox;
	public LinearLayout regenGrid;
	public Spinner repeatTypeSpinner;
	public LinearLayout optionLayout;
	public LinearLayout weekLayout;
	public LinearLayout monthYearLayout;
	public EditText intervalEdit;
	public TextView intervalTypeLabel;
	public EditText repeatEndEdit;
	public CheckBox weekCheck0;
	public CheckBox weekCheck1;
	public CheckBox weekCheck2;
	public CheckBox weekCheck3;
	public CheckBox weekCheck4;
	public CheckBox weekCheck5;
	public CheckBox weekCheck6;
	public RadioButton monthDayRadio;
	public RadioButton monthWeekRadio;
	public RadioButton monthLunarRadio;
	public RadioButton radioMonthLastWeek;
	public RadioButton radioMonthLastDay;

	/**
	 * Builds the result from the current widgets, not from the fields loaded in onCreate. The type
	 * is the spinner position, the mask comes from getWeekMask, and the end date is reformatted
	 * from the shortday display pattern to yyyy-MM-dd.
	 */
	public void Back(View view) {
		Intent intent = new Intent();
		intent.putExtra(cn_Type, repeatTypeSpinner.getSelectedItemPosition());
		intent.putExtra(cn_Interval, dateUtil.toInt(intervalEdit.getText().toString()));
		intent.putExtra(cn_Mask, getWeekMask());
		intent.putExtra(cn_End, dateUtil.formatDate(getEndDate(), "yyyy-MM-dd"));
		// The regen extra is returned only when the caller supplied one. In that case the checkbox
		// state is converted to 1 or 0.
		if (regenFlag != -1) {
			regenFlag = regenCheckBox.isChecked() ? 1 : 0;
			intent.putExtra(cn_Regen, regenFlag);
		}
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
	
	@Override
	public void onNumberSet(int id, int value) {
		intervalEdit.setText("" + value);
		updateInfoText();
	}
	
	/**
	 * If intervalEdit holds text that does not parse, the value passed on is whatever
	 * AppUtils.toInt returns.
	 */
	public final void updateInfoText() {
		Date date = dateUtil.parseDate(startDate, getString(R.string.shortday));
		String info;
		// The regen describer is used only while the regen row is shown and ticked. It gets the
		// type, interval and end date but not the start date or mask, because weekday and option
		// choices are hidden in that mode.
		if (regenGrid.getVisibility() == View.VISIBLE && regenCheckBox.isChecked())
			info = regenDescriber.describeRecurrence(repeatTypeSpinner.getSelectedItemPosition(), dateUtil.toInt(intervalEdit.getText().toString()), getEndDate());
		else
			info = repeatDescriber.describeRepeat(date, repeatTypeSpinner.getSelectedItemPosition(), dateUtil.toInt(intervalEdit.getText().toString()), getWeekMask(), getEndDate());
		
		infoLabel.setText(info);
	}
	
	/**
	 * Fills the five option radios from the start date, with true for monthly wording and false
	 * for yearly wording. Each template's |1, |2 and |3 placeholders are replaced with day, week,
	 * month or weekday values of that date.
	 */
	public final void updateOptionLabels(boolean monthly) {
		String s;
		
		Date date = dateUtil.parseDate(startDate, getString(R.string.shortday));
		// The shared calendar is repositioned here, and showDatePicker also repositions it.
		// Calendar.DATE below therefore refers to the start date only because setTime has just
		// run.
		calendar.setTime(date);

		lunarHelper.setDate(date);
		lunarHelper.calculate(0);
		
		if (monthly) {
			monthDayRadio.setText(getString(R.string.repeatmonth).replace("|1", "" + calendar.get(Calendar.DATE)));
			monthWeekRadio.setText(getString(R.string.repeatmonthweek)
					.replace("|1", "" + dateUtil.getWeekOfMonth(date))
					.replace("|2", dateUtil.weekdayName(date))
			);
			// The monthly lunar label adds only the last two characters of the lunar date text
			// after a fixed prefix. The yearly branch adds the whole lunar date. When lunar
			// support is off, the radio is hidden instead.
			if (dateUtil.isLunarEnabled()) monthLunarRadio.setText("每月农历" + dateUtil.lastChars(lunarHelper.getLunarDate(), 2));
			else monthLunarRadio.setVisibility(View.GONE);
			
			// The last-weekday option is offered only when the start date is itself the last date
			// in its month with that weekday. Otherwise the radio is hidden.
			if (date.equals(dateUtil.lastWeekdayOfMonth(date, dateUtil.getDayOfWeek(date)))) {
				radioMonthLastWeek.setVisibility(View.VISIBLE);
				s = getString(R.string.repeatmonthlastweek).replace("|1", dateUtil.weekdayName(date));
				radioMonthLastWeek.setText(s);
			} else {
				radioMonthLastWeek.setVisibility(View.GONE);
			}
			
			// The day counted from the month's end. For example, if getDaysInMonth gives 31 and
			// the date is the 29th, then 31 - 29 + 1 = 3, so the 29th is the third-from-last day.
			s = getString(R.string.repeatmonthlastday).replace("|1", "" + (dateUtil.getDaysInMonth(date) - calendar.get(Calendar.DATE) + 1));
			radioMonthLastDay.setText(s);
		} else {
			monthDayRadio.setText(getString(R.string.repeatyear).replace("|1", dateUtil.formatDate(date, getString(R.string.dateformat))));
			monthWeekRadio.setText(getString(R.string.repeatyearweek)
					.replace("|1", dateUtil.monthName(date))
					.replace("|2", "" + dateUtil.getWeekOfMonth(date))
					.replace("|3", dateUtil.weekdayName(date))
			);
			
			if (dateUtil.isLunarEnabled()) monthLunarRadio.setText("每年农历" + lunarHelper.getLunarDate());
			else monthLunarRadio.setVisibility(View.GONE);
			
			if (date.equals(dateUtil.lastWeekdayOfMonth(date, dateUtil.getDayOfWeek(date)))) {
				radioMonthLastWeek.setVisibility(View.VISIBLE);
				s = getString(R.string.repeatyearlastweek)
						.replace("|1", dateUtil.monthName(date))
						.replace("|2", "" + dateUtil.weekdayName(date));
				radioMonthLastWeek.setText(s);
			} else {
				radioMonthLastWeek.setVisibility(View.GONE);
			}
			
			s = getString(R.string.repeatyearlastday)
					.replace("|1", dateUtil.monthName(date))
					.replace("|2", "" + (dateUtil.getDaysInMonth(date) - calendar.get(Calendar.DATE) + 1));
			radioMonthLastDay.setText(s);
		}
	}
	
	@SuppressLint("UseCheckBox")
	public final void bindViews() {
		infoLabel = (TextView) findViewById(R.id.lblInfo);
		regenCheckBox = (CheckBox) findViewById(R.id.chkRegen);
		regenGrid = (LinearLayout) findViewById(R.id.grdRegen);
		repeatTypeSpinner = (Spinner) findViewById(R.id.cboRepeat);
		optionLayout = (LinearLayout) findViewById(R.id.linearLayoutOption);
		weekLayout = (LinearLayout) findViewById(R.id.linearLayoutWeek);
		monthYearLayout = (LinearLayout) findViewById(R.id.linearLayoutMonthYear);
		intervalEdit = (EditText) findViewById(R.id.txtInterval);
		intervalTypeLabel = (TextView) findViewById(R.id.lblIntervalType);
		repeatEndEdit = (EditText) findViewById(R.id.txtRepeatEnd);
		weekCheck0 = (CheckBox) findViewById(R.id.chkWeek0);
		weekCheck1 = (CheckBox) findViewById(R.id.chkWeek1);
		weekCheck2 = (CheckBox) findViewById(R.id.chkWeek2);
		weekCheck3 = (CheckBox) findViewById(R.id.chkWeek3);
		weekCheck4 = (CheckBox) findViewById(R.id.chkWeek4);
		weekCheck5 = (CheckBox) findViewById(R.id.chkWeek5);
		weekCheck6 = (CheckBox) findViewById(R.id.chkWeek6);
		monthDayRadio = (RadioButton) findViewById(R.id.optMonth0);
		monthWeekRadio = (RadioButton) findViewById(R.id.optMonth1);
		monthLunarRadio = (RadioButton) findViewById(R.id.optMonth2);
		radioMonthLastWeek = (RadioButton) findViewById(R.id.optMonth3);
		radioMonthLastDay = (RadioButton) findViewById(R.id.optMonth4);
	}

	@SuppressLint("NewApi")
	public final void showDatePicker(final EditText target, boolean showInfo, boolean showRemove) {
		Date date;
		if (target.getText().toString().length() > 0)
			date = dateUtil.parseDate("" + target.getText(), getString(R.string.shortday));
		else
			date = dateUtil.parseDate(startDate, getString(R.string.shortday));

		// If parsing returns null, the dialog opens on whatever date the shared calendar last
		// held.
		if (date != null)
			calendar.setTime(date);

		@SuppressWarnings("deprecation")
		DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int month, int day) {
				// The deprecated Date constructor takes the year minus 1900 and a zero-based
				// month, which matches what DatePicker reports. For example, year 2020 and month 0
				// become new Date(120, 0, day), which is January 2020.
				target.setText(dateUtil.formatDate(new Date(year - 1900, month, day), getString(R.string.shortday)));

				updateInfoText();
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
		
		if (showRemove)
		dialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, getString(R.string.remove), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// The clear is posted to the field's message queue, so it runs after the dialog's
				// click handling has finished, and the description is refreshed with the empty end
				// date.
				target.post(new Runnable() {
					public void run() {
						target.setText("");
						updateInfoText();
					}
				});
			}
		});
	
		dialog.show();
	}
	
	/**
	 * The allowed interval range is 1 to 999. The unit caption is the current interval-type label,
	 * which is why onItemSelected must set that label first.
	 */
	public final void openIntervalPicker() {
		NumberPickerDialog pick = new NumberPickerDialog();
		pick.setListener(RepeatActivity.this);
		pick.show(RepeatActivity.this, getString(R.string.interval), intervalTypeLabel.getText().toString(), 1, 999, dateUtil.toInt(intervalEdit.getText().toString()), 1);
	}
	
	/**
	 * Copies the intent values into the widgets. An interval of 0 is shown as 1. For type 2 the
	 * weekday boxes are ticked from the mask bits, and for types 3 and 4 the option radio with the
	 * index in repeatMask is checked.
	 */
	public final void restoreState() {
		if (interval == 0)
			interval = 1;
		
		intervalEdit.setText("" + interval);
		
		// The end date arrives in the default parse format and is shown in the shortday display
		// format. getEndDate later parses it back with shortday.
		if (endDate != null && endDate.length() > 0) {
			Date date = dateUtil.parseDate(endDate);
			repeatEndEdit.setText(dateUtil.formatDate(date, getString(R.string.shortday)));
		}
		
		repeatTypeSpinner.setSelection(repeatType);
		
		switch (repeatType) {
		case 1:
			break;
		case 2:
			// A weekly rule with no weekdays defaults to the start date's weekday. For example, if
			// getDayOfWeek gives 3, bit 3 is set and the loop below ticks weekCheck3.
			if (repeatMask == 0) {
				int dayOfWeek = dateUtil.getDayOfWeek(dateUtil.parseDate(startDate, getString(R.string.shortday)));
				repeatMask = dateUtil.setBit(repeatMask, dayOfWeek);
			}

			for (int dayOfWeek = 0; dayOfWeek < 7; dayOfWeek++) {
				if (dateUtil.isBitSet(repeatMask, dayOfWeek)) {
					switch (dayOfWeek) {
					case 0: weekCheck0.setChecked(true); break;
					case 1: weekCheck1.setChecked(true); break;
					case 2: weekCheck2.setChecked(true); break;
					case 3: weekCheck3.setChecked(true); break;
					case 4: weekCheck4.setChecked(true); break;
					case 5: weekCheck5.setChecked(true); break;
					case 6: weekCheck6.setChecked(true); break;
					}
				}
			}
			break;
		case 3:
		case 4:
			switch (repeatMask) {
			case 0: monthDayRadio.setChecked(true); break;
			case 1: monthWeekRadio.setChecked(true); break;
			case 2: monthLunarRadio.setChecked(true); break;
			case 3: radioMonthLastWeek.setChecked(true); break;
			case 4: radioMonthLastDay.setChecked(true); break;
			}
			break;
		}
	}
	
	/**
	 * Wires every widget to updateInfoText so the description always matches the current choices.
	 * The spinner handler also sets which option panels are visible.
	 */
	public final void setupListeners() {
		repeatTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The regen row appears only for an actual repeat type, and only when the caller
				// supplied a regen flag.
				regenGrid.setVisibility(position != 0 && regenFlag != -1 ? View.VISIBLE : View.GONE);
				optionLayout.setVisibility(position != 0 ? View.VISIBLE : View.GONE);
				// The weekday and month/year panels stay hidden while regen is ticked, because the
				// regen description ignores them.
				weekLayout.setVisibility(position == 2 && !regenCheckBox.isChecked() ? View.VISIBLE : View.GONE);
				monthYearLayout.setVisibility(position > 2 && !regenCheckBox.isChecked() ? View.VISIBLE : View.GONE);

				switch (position) {
				case 1:
					intervalTypeLabel.setText(getString(R.string.days));
					break;
				case 2:
					intervalTypeLabel.setText(getString(R.string.weeks));
					
					// Switching to weekly with an empty mask ticks the start date's weekday. This
					// repeats the default in restoreState for a user who starts with another type.
					if (repeatMask == 0) {
						int dayOfWeek = dateUtil.getDayOfWeek(dateUtil.parseDate(startDate, getString(R.string.shortday)));
						repeatMask = dateUtil.setBit(repeatMask, dayOfWeek);

						switch (dayOfWeek) {
						case 0: weekCheck0.setChecked(true); break;
						case 1: weekCheck1.setChecked(true); break;
						case 2: weekCheck2.setChecked(true); break;
						case 3: weekCheck3.setChecked(true); break;
						case 4: weekCheck4.setChecked(true); break;
						case 5: weekCheck5.setChecked(true); break;
						case 6: weekCheck6.setChecked(true); break;
						}
					}
					break;
				case 3:
					intervalTypeLabel.setText(getString(R.string.monthes));
					updateOptionLabels(true);
					break;
				case 4:
					intervalTypeLabel.setText(getString(R.string.years));
					updateOptionLabels(false);
					break;
				}
				
				// Runs after the per-type labels are set, so updateInfoText and the interval
				// picker see the caption that matches the new type.
				parent.setVisibility(View.VISIBLE);
				updateInfoText();
			}

			public void onNothingSelected(AdapterView<?> adapterView) {
				adapterView.setVisibility(View.VISIBLE);
			}
		});
		
		// Toggling regen shows or hides the weekday and month/year panels by the same rules as the
		// spinner handler, so both stay consistent.
		regenCheckBox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				weekLayout.setVisibility(!regenCheckBox.isChecked() && repeatTypeSpinner.getSelectedItemPosition() == 2 ? View.VISIBLE : View.GONE);
				monthYearLayout.setVisibility(!regenCheckBox.isChecked() && repeatTypeSpinner.getSelectedItemPosition() > 2 ? View.VISIBLE : View.GONE);
				
				updateInfoText();
			}
		});
		
		repeatTypeSpinner.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});

		repeatTypeSpinner.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
			}
		});
		
		weekCheck0.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				updateInfoText();
			}
		});
		
		weekCheck1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				updateInfoText();
			}
		});

		weekCheck2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				updateInfoText();
			}
		});
		
		weekCheck3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				updateInfoText();
			}
		});

		weekCheck4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				updateInfoText();
			}
		});
		
		weekCheck5.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				updateInfoText();
			}
		});
		
		weekCheck6.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				updateInfoText();
			}
		});
		
		repeatEndEdit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// show() does not block, so the update on the next line runs before the user
				// chooses. The chosen or cleared date refreshes the description through the
				// dialog's own callbacks.
				showDatePicker(repeatEndEdit, false, true);
				updateInfoText();
			}
		});
		
		monthDayRadio.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				updateInfoText();
			}
		});	
		monthWeekRadio.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				updateInfoText();
			}
		});

		monthLunarRadio.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				updateInfoText();
			}
		});

		radioMonthLastWeek.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				updateInfoText();
			}
		});

		radioMonthLastDay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				updateInfoText();
			}
		});

		// The interval is changed through the number picker, whose result arrives in onNumberSet.
		intervalEdit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openIntervalPicker();
			}
		});
	}
	
	/**
	 * Returns null when the end field is empty, which means the repeat has no end.
	 */
	public final Date getEndDate() {
		Date date = null;

		if (repeatEndEdit.getText().toString().length() > 0)
			date = dateUtil.parseDate(repeatEndEdit.getText().toString(), getString(R.string.shortday));

		return date;
	}
	
	/**
	 * The result depends on the spinner type. For weekly it sets bit i for each ticked weekCheck
	 * i. For monthly and yearly it gives the index of the checked option radio. For no repeat or
	 * daily, and also when no radio is checked, it stays 0.
	 */
	public final int getWeekMask() {
		int weekMask = 0;
		
		switch (repeatTypeSpinner.getSelectedItemPosition()) {
		case 2:
			if (weekCheck0.isChecked())
				weekMask = dateUtil.setBit(weekMask, 0);
			if (weekCheck1.isChecked())
				weekMask = dateUtil.setBit(weekMask, 1);
			if (weekCheck2.isChecked())
				weekMask = dateUtil.setBit(weekMask, 2);
			if (weekCheck3.isChecked())
				weekMask = dateUtil.setBit(weekMask, 3);
			if (weekCheck4.isChecked())
				weekMask = dateUtil.setBit(weekMask, 4);
			if (weekCheck5.isChecked())
				weekMask = dateUtil.setBit(weekMask, 5);
			if (weekCheck6.isChecked())
				weekMask = dateUtil.setBit(weekMask, 6);
			break;
		case 3:
		case 4:
			if (monthDayRadio.isChecked())
				weekMask = 0;
			else if (monthWeekRadio.isChecked())
				weekMask = 1;
			else if (monthLunarRadio.isChecked())
				weekMask = 2;
			else if (radioMonthLastWeek.isChecked())
				weekMask = 3;
			else if (radioMonthLastDay.isChecked())
				weekMask = 4;
			break;
		}
	
		return weekMask;
	}
	
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_repeat);
		
		bindViews();
		
		// The describers need the activity as context, so they are created here and not in the
		// field initializers.
		repeatDescriber = new CalendarStore(RepeatActivity.this);
		regenDescriber = new TaskDatabase(RepeatActivity.this);
		
		Bundle bundle = this.getIntent().getExtras();
		
		startDate = bundle.getString(cn_Date);
		repeatType = bundle.getInt(cn_Type);
		repeatMask = bundle.getInt(cn_Mask);
		interval = bundle.getInt(cn_Interval);
		endDate = bundle.getString(cn_End);
		
		// Only the presence of the regen key enables the regen row. The flag 1 ticks the checkbox,
		// and any other value leaves it unticked.
		if (bundle.containsKey(cn_Regen)) {
			regenFlag = bundle.getInt(cn_Regen);
			regenGrid.setVisibility(View.VISIBLE);
			regenCheckBox.setChecked(regenFlag == 1);
		}
		
		// 下面过程实际上是为了获取本地语言的星期名称
		Date date = dateUtil.toDate(2017, 5, 15);
		// Checkbox i is labelled with the day i days after the base date. Its label must name the
		// weekday that mask bit i and getDayOfWeek value i stand for, so the base date and the
		// offsets must stay in step with that numbering.
		weekCheck0.setText(dateUtil.weekdayName(date));
		weekCheck1.setText(dateUtil.weekdayName(dateUtil.addDays(date, 1)));
		weekCheck2.setText(dateUtil.weekdayName(dateUtil.addDays(date, 2)));
		weekCheck3.setText(dateUtil.weekdayName(dateUtil.addDays(date, 3)));
		weekCheck4.setText(dateUtil.weekdayName(dateUtil.addDays(date, 4)));
		weekCheck5.setText(dateUtil.weekdayName(dateUtil.addDays(date, 5)));
		weekCheck6.setText(dateUtil.weekdayName(dateUtil.addDays(date, 6)));
		
		spinnerItems.add(getString(R.string.norepeat));
		spinnerItems.add(getString(R.string.byday));
		spinnerItems.add(getString(R.string.byweek));
		spinnerItems.add(getString(R.string.bymonth));
		spinnerItems.add(getString(R.string.byyear));

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(RepeatActivity.this, android.R.layout.simple_spinner_item, spinnerItems);
		repeatTypeSpinner.setAdapter(adapter);
		
		// Listeners are installed before restoreState selects the stored type, so that selection
		// reaches onItemSelected, which sets panel visibility, the interval caption and the option
		// labels.
		setupListeners();
		restoreState();
	}
	
}
