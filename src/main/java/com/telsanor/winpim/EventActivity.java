package com.telsanor.winpim;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import unnamed.AppUtils;
import unnamed.CalendarStore;
import unnamed.EventListAdapter;
import unnamed.EventLoader;
import unnamed.SqliteContactStore;
import unnamed.StyleSpinnerAdapter;

/**
 * Edits one calendar event: a new one, an existing one, a single occurrence of a repeating one, or
 * one imported from an ICS file. On save or delete it returns RESULT_OK through finishWithResult.
 */
public class EventActivity extends BaseActivity {
    
    public ListView linksList;
    public CalendarStore eventStore;
    public EventLoader eventLoader;
    public SqliteContactStore contactManager;
    public String itemId;
    public List<Map<String, Object>> links = new ArrayList<Map<String, Object>>();
    public String filterText = "";
    public AppUtils dateHelper = new AppUtils();
    public Calendar calendar = Calendar.getInstance();
    public List<String> styles = new ArrayList<String> ();
    public List<String> reminders = new ArrayList<String> ();
    public TextView titleLabel;
    public TextView saveLabel;
    public TextView deleteLabel;
    public EditText subjectEdit;
    public EditText locationEdit;
    public EditText startDateEdit;
    public EditText startTimeEdit;
    public EditText endDateEdit;
    public EditText endTimeEdit;
    public EditText contactsEdit;
    /**
     * The start that the end time was last shifted against. updateEnd compares each new start with
     * it.
     */
    public Date previousStart;
    /**
     * Set only when both "id" and "date" extras arrive. Save and delete then act on that one
     * occurrence, not the series.
     */
    public Date occurrenceDate;
    public CheckBox allDayCheck;
    /**
     * These repeat fields mirror the RepeatActivity extras and store columns 13 to 16.
     */
    public int repeatType = 0;
    public int repeatMask = 0;
    public int repeatInterval = 0;
    public String repeatEnd = "";
    public EditText bodyEdit;
    public LinearLayout linksLayout;
    public Spinner styleSpinner;
    public TextView repeatDetailsLabel;
    public Spinner reminderSpinner;
    public PopupMenu contactPopup;
    public Menu contactPopupMenu;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event);
        //禁止键盘横屏显示
        if(this.getResources().getConfiguration().keyboard==
            Configuration.KEYBOARD_NOKEYS)
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        linksList = (ListView)findViewById(R.id.lvLinks);
        linksList.setOnItemClickListener(
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Map<String, Object> item = links.get(position);
                    String value = item.get("id").toString();
                    openLink("id", value);
                }    
            }
        );
        titleLabel = (TextView)findViewById(R.id.lblTitle);
        saveLabel = (TextView)findViewById(R.id.lblSave);
        
        eventStore = new CalendarStore(this);
        eventStore.loadSettings();
        eventLoader = new EventLoader(this);
        contactManager = new SqliteContactStore(this);
        
        subjectEdit = (EditText)findViewById(R.id.txtSubject);
        locationEdit = (EditText)findViewById(R.id.txtLocation);
        startDateEdit = (EditText)findViewById(R.id.txtStart);
        startTimeEdit = (EditText)findViewById(R.id.txtStartTime);
        endDateEdit = (EditText)findViewById(R.id.txtEnd);
        endTimeEdit = (EditText)findViewById(R.id.txtEndTime);
        contactsEdit = (EditText)findViewById(R.id.txtContacts);
        allDayCheck = (CheckBox)findViewById(R.id.chkAllDay);
        deleteLabel = (TextView)findViewById(R.id.lblDel);
        
        styleSpinner = (Spinner)findViewById(R.id.cboStyle);
        styles.add(getString(R.string.none));
        styles.add(getString(R.string.holiday));
        styles.add(getString(R.string.birthday));
        // Style is stored as the spinner position: 0 none, 1 holiday, 2 birthday, 3 to 11 calendar
        // titles. loadEvent selects by the stored number, so this order must not change.
        for (int index = 3; index <= 11; index++) {
            styles.add(eventStore.calendarTitle(index));
        }
        StyleSpinnerAdapter styleAdapter = new StyleSpinnerAdapter(this, styles);
        styleSpinner.setAdapter(styleAdapter);
        
        repeatDetailsLabel = (TextView)findViewById(R.id.lblRepeatDetails);
        
        reminderSpinner = (Spinner)findViewById(R.id.cboReminder);
        // The order must match the switch in loadEvent and getReminderMinutes. Slot 0 is none and
        // slot 1 is at start; slots 2 to 7 are 5, 10, 15 and 30 minutes, then 1 and 2 hours.
        // loadEvent appends slot 8 for any other value.
        reminders.add(getString(R.string.none));
        reminders.add(getString(R.string.reminderwhen));
        reminders.add(getString(R.string.reminderbefore).replace("|1", "5").replace("|2", getString(R.string.minutes)));
        reminders.add(getString(R.string.reminderbefore).replace("|1", "10").replace("|2", getString(R.string.minutes)));
        reminders.add(getString(R.string.reminderbefore).replace("|1", "15").replace("|2", getString(R.string.minutes)));
        reminders.add(getString(R.string.reminderbefore).replace("|1", "30").replace("|2", getString(R.string.minutes)));
        reminders.add(getString(R.string.reminderbefore).replace("|1", "1").replace("|2", getString(R.string.hours)));
        reminders.add(getString(R.string.reminderbefore).replace("|1", "2").replace("|2", getString(R.string.hours)));
        ArrayAdapter<String> reminderAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, reminders);
        reminderSpinner.setAdapter(reminderAdapter);
        
        bodyEdit = (EditText)findViewById(R.id.txtBody);
        linksLayout = findViewById(R.id.linearLayoutLinks);
        
        bindListeners();
        
        // With an "id" extra the screen edits that event; without one it creates a new event.
        Bundle args = this.getIntent().getExtras();
        itemId = args.getString("id");
        if (itemId != null) {
            String itemDate = args.getString("date");
            loadEvent();
            
            // A date together with an id means one occurrence was opened. The repeat pattern
            // belongs to the series, so it is hidden here. The dates move to the occurrence's day;
            // the times and the length stay the series'.
            if (itemDate != null) {
                occurrenceDate = dateHelper.parseDate(itemDate);
                int shift = dateHelper.daysBetween(occurrenceDate, previousStart);
                previousStart = dateHelper.addDays(previousStart, shift);
                startDateEdit.setText(dateHelper.formatDate(previousStart, getString(R.string.shortday)));
                endDateEdit.setText(dateHelper.formatDate(dateHelper.addDays(dateHelper.parseDate(eventStore.getColumn(2)), shift), getString(R.string.shortday)));
                LinearLayout repeatLayout = findViewById(R.id.grdRepeatCbo);
                repeatLayout.setVisibility(View.GONE);
            }
            else
                dateHelper.parseDate(startDateEdit.getText() + "", getString(R.string.shortday));
            LinearLayout delLayout = (LinearLayout)super.findViewById(R.id.linearLayoutDel);
            delLayout.setVisibility(View.VISIBLE);
        }
        else {
            String dateStr = args.getString("date");
            if (dateStr != null) {
                Date startDate = dateHelper.parseDate(dateStr);
                if (startDate != null) {
                    startDateEdit.setText(dateHelper.formatDate(startDate, getString(R.string.shortday)));
                    endDateEdit.setText(dateHelper.formatDate(startDate, getString(R.string.shortday)));
                    startTimeEdit.setText(dateHelper.formatDate(startDate, "H:mm"));
                    // The default length is one hour, e.g. a 9:00 start gives a 10:00 end.
                    Date endDate = dateHelper.addMinutes(startDate, 60);
                    endTimeEdit.setText(dateHelper.formatDate(endDate, "H:mm"));
                    
                    // Seeded so that the first change of start shifts the end by the same amount.
                    previousStart = startDate;
                    updateRepeatLabel();
                    
                    dateHelper.configureTextInput(subjectEdit);
                    
                    titleLabel.setText(getString(R.string.newitem));
                }
            }
            
            // A new event has no related links to show.
            LinearLayout linksLayout = (LinearLayout)findViewById(R.id.linearLayoutLinks);
            linksLayout.setVisibility(View.GONE);
            
            // Because itemId is null here, loadEvent skips selectRow and the links list and fills
            // the fields from the store's current row.
            String icsUri = args.getString("icsUri");
            if (icsUri != null) {
                if (eventStore.importIcs(icsUri)) {
                    loadEvent();
                }
            }
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both child activities use request code 0, so the extras tell them apart: "id" is a
        // contact, "type" is a repeat pattern.
        if (resultCode == Activity.RESULT_OK) {
            if (data.getExtras().containsKey("id")) {
                contactManager.appendContactName(contactsEdit, data.getExtras().getString("id"));
            }
            else
            if (data.getExtras().containsKey("type")) {
                repeatType = data.getExtras().getInt("type");
                repeatInterval = data.getExtras().getInt("interval");
                repeatMask = data.getExtras().getInt("mask");
                repeatEnd = data.getExtras().getString("end");
                updateRepeatLabel();
            }
        }
    }
    
    public void Back(View view) {
        
        finish();
    }
    
    public void Save(View view) {
        String[] values = buildValues();
        // An empty text becomes the quoted literal "''", which is 2 characters long. So this test
        // means subject and body are both empty.
        if ((values[9].length() == 2) &&
            (values[10].length() == 2)) {
            Toast.makeText(getApplicationContext(), getString(R.string.entersubject), Toast.LENGTH_SHORT).show();
            return;
        }
        // Non-null only for a single occurrence, and it must be set on the store before saveRow.
        eventStore.exceptDate = occurrenceDate;
        
        // These names pair by position with buildValues indexes 0 to 14. Reorder both together.
        eventStore.saveRow("Start,End,Location,ReminderTimeBeforeStart,Style,RecurrenceType,Interval,DayOfWeekMask,PatternEndDate,Subject,Body,CREATETIME,MODIFYTIME,UID,Contacts".split(",", -1), values, itemId);
        dateHelper.parseDate(startDateEdit.getText() + "", getString(R.string.shortday));
        
        finishWithResult();
    }
    
    public void Delete(View view) {
        AlertDialog.Builder inputDialog = new AlertDialog.Builder(EventActivity.this);
        inputDialog.setTitle(getString(R.string.delete))
                   .setIcon(android.R.drawable.ic_dialog_info)
                   .setMessage(getString(R.string.delitem)).setPositiveButton(
                       getString(R.string.ok),
                       new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int which) {
                               // With no occurrence the whole event is marked deleted; otherwise
                               // only that date is added as an exception.
                               if (occurrenceDate == null) {
                                   eventStore.markDeleted(itemId);
                               }
                               else {
                                   eventStore.addExceptDate(itemId, occurrenceDate);
                               }
                               finishWithResult();
                           }
                       }
                   ).setNegativeButton(getString(R.string.cancel), null).show();
    }

    public void finishWithResult() {
        Intent data = new Intent();
        // The caller receives both flags as "1".
        data.putExtra("calendarimported", "1");
        data.putExtra("edit", "1");

		setResult(RESULT_OK, data);
        // The reminder service sets its alarm anew from the stored items.
        startService(new Intent(this, StartService.class));
        finish();
    }
    
    public final void reloadLinks() {
        links.clear();
        // filterText holds column 7 of the loaded event.
        eventLoader.loadItems(links, filterText, false);
        String[] columns = "icon,subject,time_loc,id".split(",", -1);
        int[] views = {R.id.imgIcon, R.id.txtTitle, R.id.txtDesc};
        EventListAdapter linkAdapter = new EventListAdapter(this, links, R.layout.list_item, columns, views);
        linksList.setAdapter(linkAdapter);
        dateHelper.scrollListTo(linksList, 0);
    }
    
    public final void openLink(String key, String value) {
        // An empty id is ignored. Otherwise the first two characters are dropped before openItem
        // is called.
        if ((key.equals("id")) &&
            (value.length() == 0))
            return;
        dateHelper.openAttachment(this, eventLoader, value.substring(2));
    }
    
    /**
     * Keeps the event length when the start moves by shifting the end the same way.
     */
    public final void updateEnd() {
        Date start;
        Date end;
        if (allDayCheck.isChecked()) {
            start = dateHelper.parseDate(startDateEdit.getText() + "", getString(R.string.shortday));
            end = dateHelper.parseDate(endDateEdit.getText() + "", getString(R.string.shortday));
            previousStart = dateHelper.truncateToDay(previousStart);
        }
        else {
            start = dateHelper.parseDate(startDateEdit.getText() + " " + startTimeEdit.getText(), getString(R.string.shortday));
            end = dateHelper.parseDate(endDateEdit.getText() + " " + endTimeEdit.getText(), getString(R.string.shortday));
        }
        
        // The result is used as a minute count below. Zero means the start is unchanged, and the
        // end is left alone.
        int interval = dateHelper.dateDiff(start, previousStart);
        if (interval != 0) {
            previousStart = start;
            // If the start has a time but the end has none, the end becomes start plus one hour.
            if (((endTimeEdit.getText() + "").length() == 0) &&
                ((startTimeEdit.getText() + "").length() > 0))
                end = dateHelper.addToField(Calendar.HOUR, start, 1);
            else
                end = dateHelper.addToField(Calendar.MINUTE, end, interval);
            endDateEdit.setText(dateHelper.formatDate(end, getString(R.string.shortday)));
            // The end time is written only when the start has one, so all-day events stay without
            // times.
            if ((startTimeEdit.getText() + "").length() > 0) {
                endTimeEdit.setText(dateHelper.formatDate(end, "H:mm"));
            }
        }
    }
    
    public final void bindListeners() {
        saveLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Save(v);
            }
        });
        
        startDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDate(startDateEdit, true, false, "");
            }
        });
        
        startTimeEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field opens the dialog at 8 o'clock. The minute is whatever the shared
                // calendar last held.
                if ((startTimeEdit.getText() + "").length() == 0) {
                    calendar.set(Calendar.HOUR_OF_DAY, 8);
                }
                else {
                    calendar.setTime(dateHelper.parseDate(startDateEdit.getText() + " " + startTimeEdit.getText(), getString(R.string.shortday)));
                }
                
                new TimePickerDialog(EventActivity.this,
                         new TimePickerDialog.OnTimeSetListener() {
                         
                             @Override
                             public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                 // The hour is unpadded and the minute two digits, e.g. 9:05, the
                                 // same shape as "H:mm".
                                 startTimeEdit.setText(hourOfDay + ":" + String.format("%02d", minute));
                                 updateEnd();
                             }
                         
                         },
                     calendar.get(Calendar.HOUR_OF_DAY),
                     calendar.get(Calendar.MINUTE),
                     true
                     
                 ).show();
            }
        });
        
        endDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDate(endDateEdit, false, false, "");
            }
        });
        
        endTimeEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((endTimeEdit.getText() + "").length() == 0) {
                    calendar.set(Calendar.HOUR_OF_DAY, 8);
                }
                else {
                    calendar.setTime(dateHelper.parseDate(endDateEdit.getText() + " " + endTimeEdit.getText(), getString(R.string.shortday)));
                }
                
                new TimePickerDialog(EventActivity.this,
                         new TimePickerDialog.OnTimeSetListener() {
                         
                             @Override
                             public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                 // Changing the end time does not call updateEnd, so previousStart
                                 // stays put.
                                 endTimeEdit.setText(hourOfDay + ":" + String.format("%02d", minute));
                             }
                         
                         },
                     calendar.get(Calendar.HOUR_OF_DAY),
                     calendar.get(Calendar.MINUTE),
                     true
                     
                 ).show();
            }
        });
        
        contactsEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectContacts();
            }
        });
        // The popup is anchored on the contacts field and is offered only on a long click while
        // the tag holds ids.
        contactPopup = new PopupMenu(this, findViewById(R.id.txtContacts));
        contactPopupMenu = contactPopup.getMenu();
        getMenuInflater().inflate(R.menu.selectcontacts, contactPopupMenu);
        contactPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Respond to menu item click.
                if (item.getItemId() == R.id.action_remove) {
                    // Both must be cleared. buildValues reads the ids from the tag, so clearing
                    // only the text would still save the old contacts.
                    contactsEdit.setText("");
                    contactsEdit.setTag(null);
                }
                return true;
            }
        });
        contactsEdit.setLongClickable(true);
        contactsEdit.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (contactsEdit.getTag() != null) {
                    contactPopup.show();
                }
                
                return true;
            }
        });
        allDayCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // 当选择状态改变时
                if (isChecked) {
                    // INVISIBLE keeps the layout space and the text. All-day saves ignore the time
                    // fields.
                    startTimeEdit.setVisibility(View.INVISIBLE);
                    endTimeEdit.setVisibility(View.INVISIBLE);
                    
                }
                else {
                    startTimeEdit.setVisibility(View.VISIBLE);
                    endTimeEdit.setVisibility(View.VISIBLE);
                }
            }
        });
        repeatDetailsLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle data = new Bundle();
                data.putString("date", startDateEdit.getText() + "");
                data.putInt("type", repeatType);
                data.putInt("mask", repeatMask);
                data.putInt("interval", repeatInterval);
                data.putString("end", repeatEnd);
                
                Intent repeatInt = new Intent(EventActivity.this, RepeatActivity.class);
                repeatInt.putExtras(data);
                
                EventActivity.this.startActivityForResult(repeatInt, 0);
            }
        });
        
        deleteLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Delete(v);
            }
        });
    }
    
    public final void pickDate(final EditText textBox, final boolean adjustEnd, boolean removeButton, String defVal) {
        DatePickerDialog dateDialog;
        // When ts is null, the dialog opens on whatever date the shared calendar held from its
        // last use.
        Date ts = null;
        
        if ((textBox.getText() + "").length() >= 0) {
            ts = dateHelper.parseDate(textBox.getText() + "", getString(R.string.shortday));
        }
        else
        if (defVal.length() >= 0) {
            ts = dateHelper.parseDate(defVal, getString(R.string.shortday));
        }
        
        if (ts != null) {
            calendar.setTime(ts);
        }
        
        dateDialog = new DatePickerDialog(EventActivity.this,

                                          new DatePickerDialog.OnDateSetListener() {
                
                                              @Override
                                              public void onDateSet(DatePicker view, int year, int month, int day) {
                                                  // DatePicker months start at 0, and this Date
                                                  // constructor takes the year minus 1900 and a
                                                  // 0-based month, so the values pass straight
                                                  // through.
                                                  textBox.setText(dateHelper.formatDate(new Date(year - 1900, month, day), getString(R.string.shortday)));
                                                  // Only the start picker refreshes the repeat
                                                  // description and shifts the end.
                                                  if (adjustEnd) {
                                                      updateRepeatLabel();
                                                      updateEnd();
                                                  }
                                              }
                
                                          },
                                          calendar.get(Calendar.YEAR),
                                          calendar.get(Calendar.MONTH),
                                          calendar.get(Calendar.DAY_OF_MONTH)
                                      );

                                  
        if (removeButton) {
            // Replaces the negative button with one that empties the field.
            dateDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.remove), new ClearTextListener(EventActivity.this, textBox));
        }
        
        dateDialog.show();
    }
    
    public final void loadEvent() {
        if (itemId != null)
            eventStore.selectRow(itemId);
        subjectEdit.setText(eventStore.getColumn(3));
        locationEdit.setText(eventStore.getColumn(4));
        
        Date startDate = dateHelper.parseDate(eventStore.getColumn(1));
        Date endDate = dateHelper.parseDate(eventStore.getColumn(2));
        
        startDateEdit.setText(dateHelper.formatDate(startDate, getString(R.string.shortday)));
        endDateEdit.setText(dateHelper.formatDate(endDate, getString(R.string.shortday)));
        
        // All-day is detected when both times are 00:00, which is what all-day saves produce
        // because they parse dates without a time.
        if ((startDate.getHours() == 0) &&
            (startDate.getMinutes() == 0) &&
            (endDate.getHours() == 0) &&
            (endDate.getMinutes() == 0)) {
            allDayCheck.setChecked(true);
        }
        else {
            startTimeEdit.setText(dateHelper.formatDate(startDate, "H:mm"));
            endTimeEdit.setText(dateHelper.formatDate(endDate, "H:mm"));
        }
        
        previousStart = startDate;
        // The tag keeps the raw ids and the text shows the names.
        setContacts(eventStore.getColumn(9));
        
        repeatType = dateHelper.toInt(eventStore.getColumn(13));
        repeatMask = dateHelper.toInt(eventStore.getColumn(15));
        repeatInterval = dateHelper.toInt(eventStore.getColumn(14));
        repeatEnd = eventStore.getColumn(16);
        
        updateRepeatLabel();
        
        bodyEdit.setText(eventStore.getColumn(5));
        
        styleSpinner.setSelection(dateHelper.toInt(eventStore.getColumn(12)));
        
        int reminderInterval = dateHelper.toInt(eventStore.getColumn(8));
        // This is the inverse of the reminders list order built in onCreate.
        switch (reminderInterval) {
            case -1:
                reminderSpinner.setSelection(0);
                
                break;
            case 0:
                reminderSpinner.setSelection(1);
                
                break;
            case 5:
                reminderSpinner.setSelection(2);
                
                break;
            case 10:
                reminderSpinner.setSelection(3);
                
                break;
            case 15:
                reminderSpinner.setSelection(4);
                
                break;
            case 30:
                reminderSpinner.setSelection(5);
                
                break;
            case 60:
                reminderSpinner.setSelection(6);
                
                break;
            case 120:
                reminderSpinner.setSelection(7);
                
                break;
                
            default:
                // For example, 2880 shows as 2 days, 180 as 3 hours and 90 as 90 minutes.
                if ((reminderInterval % 1440) == 0) {
                    reminders.add(getString(R.string.reminderbefore).replace("|1", "" + (reminderInterval / 1440)).replace("|2", getString(R.string.days)));
                }
                else
                if ((reminderInterval % 60) == 0) {
                    reminders.add(getString(R.string.reminderbefore).replace("|1", "" + (reminderInterval / 60)).replace("|2", getString(R.string.hours)));
                }
                else {
                    reminders.add(getString(R.string.reminderbefore).replace("|1", "" + (reminderInterval)).replace("|2", getString(R.string.minutes)));
                }
                reminderSpinner.setSelection(8);
                
                break;
        }
        
        if (itemId != null) {
            filterText = eventStore.getColumn(7);
            reloadLinks();
            // The links area is hidden when no related items were loaded.
            linksLayout.setVisibility((linksList.getAdapter().getCount() <= 0) ? View.GONE : View.VISIBLE);
        }
    }
    
    public final void selectContacts() {
        Intent contactInt = new Intent(EventActivity.this, SearchResultActivity.class).putExtra("selectmode", "1");
        startActivityForResult(contactInt, 0);
    }
    
    public final void setContacts(String ids) {
        contactsEdit.setText(contactManager.buildNameList(ids));
        contactsEdit.setTag(ids);
    }
    
    public final String[] buildValues() {
        Date startDate;
        Date endDate;
        
        // All 15 values start as the empty literal "''". Index 14 stays that way when no contacts
        // are set.
        String[] Values = new String[15];
        for (int index = 0; index < 15; index++) {
            Values[index] = "''";
        }
        
        if (allDayCheck.isChecked()) {
            startDate = dateHelper.parseDate(startDateEdit.getText() + "", getString(R.string.shortday));
            endDate = dateHelper.parseDate(endDateEdit.getText() + "", getString(R.string.shortday));
        }
        else {
            startDate = dateHelper.parseDate(startDateEdit.getText() + " " + startTimeEdit.getText(), getString(R.string.shortday));
            endDate = dateHelper.parseDate(endDateEdit.getText() + " " + endTimeEdit.getText(), getString(R.string.shortday));
        }
        SimpleDateFormat tf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // Text values are quoted SQL literals with single quotes doubled. Values 3 and 4 go in as
        // bare numbers.
        Values[0] = "'" + tf.format(startDate) + "'";
        Values[1] = "'" + tf.format(endDate) + "'";
        Values[2] = "'" + ((EditText)findViewById(R.id.txtLocation)).getText().toString().replace("'", "''") + "'";
        
        Values[3] = "" + getReminderMinutes();
        
        Values[4] = "" + styleSpinner.getSelectedItemPosition();
        
        Values[5] = "'" + repeatType + "'";
        Values[6] = "'" + repeatInterval + "'";
        Values[7] = "'" + repeatMask + "'";
        Values[8] = "'" + String.valueOf(repeatEnd).replace("'", "''") + "'";
        
        Values[9] = "'" + ((EditText)findViewById(R.id.txtSubject)).getText().toString().replace("'", "''") + "'";
        
        Values[10] = "'" + bodyEdit.getText().toString().replace("'", "''") + "'";
        
        SimpleDateFormat mf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        
        Date d = new Date(System.currentTimeMillis());
        Values[11] = "'" + mf.format(d) + "'";
        Values[12] = "'" + mf.format(d) + "'";
        // UID is the current time in milliseconds in hex, e.g. 1000 ms gives "3e8".
        Values[13] = "'" + Long.toHexString(System.currentTimeMillis()) + "'";
        
        if (contactsEdit.getTag() != null)
            Values[14] = "'" + contactsEdit.getTag().toString().replace("'", "''") + "'";
        
        
        return Values;
    }
    
    
    
    /**
     * Turns the selected label back into minutes by scaling the number in it. For example, "2
     * hours" gives 120 and "1 day" gives 1440. The at-start label gives 0.
     */
    public final int getReminderMinutes() {
        int nVal;
        String sVal = reminderSpinner.getSelectedItem().toString();
        nVal = dateHelper.parseNumber(sVal);
        if (sVal.contains(getString(R.string.reminderwhen)))
            nVal = 0;
        if (sVal.contains(getString(R.string.hours)))
            nVal = nVal * 60;
        if (sVal.contains(getString(R.string.days)))
            nVal = nVal * 60 * 24;
        return nVal;
    }
    
    /**
     * Rebuilds the description from the start date and the pattern end, so it runs again whenever
     * either changes.
     */
    public final void updateRepeatLabel() {
        Date startDate = dateHelper.parseDate(startDateEdit.getText() + "", getString(R.string.shortday));
        Date end = dateHelper.parseDate(repeatEnd);
        
        String repeatLabel = eventStore.describeRepeat(startDate, repeatType, repeatInterval, repeatMask, end);
        repeatDetailsLabel.setText(repeatLabel);
    }
    
}
