package com.telsanor.winpim;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import unnamed.CalendarStore;
import unnamed.AppUtils;
import unnamed.EventListAdapter;
import unnamed.EventLoader;
import unnamed.SqliteContactStore;
import unnamed.TaskDatabase;

/**
 * Edits one task: loads it when the intent carries an "id", otherwise starts a new one, optionally
 * under the "parent" given.
 */
public class TaskActivity extends BaseActivity {

    public TextView titleLabel;
    public TextView saveLabel;
    public TaskDatabase taskDatabase;
    public EditText subjectEdit;
    public EditText startEdit;
    public EditText endEdit;
    public EditText completedEdit;
    public EditText contactsEdit;
    public TextView deleteLabel;
    public LinearLayout linksLayout;
    public ListView linksList;

    public Spinner statusSpinner;
    public Spinner percentSpinner;
    public Spinner importanceSpinner;
    public TextView repeatLabel;
    public LinearLayout completedLayout;
    public Spinner reminderSpinner;
    public EditText bodyEdit;
    public String itemId;
    public String uid = "";
    public List<Map<String, Object>> linkItems = new ArrayList<>();
    public EventLoader linkLoader;
    public AppUtils dateUtils = new AppUtils();

    public SqliteContactStore contactResolver;

    public PopupMenu contactsPopup;
    public Menu contactsMenu;
    public java.util.Calendar calendar = Calendar.getInstance();
    public List<String> statusItems = new ArrayList<String>();
    public List<String> percentItems = new ArrayList<String>();
    public List<String> importanceItems = new ArrayList<String>();
    public List<String> reminderItems = new ArrayList<String>();
    public int parentId = 0;
    public int repeatType = 0;
    public int repeatMask = 0;
    public int repeatInterval = 0;
    public int repeatRegen = 0;
    public String repeatEnd = "";
    public int lastPercentPos = 0;

    /**
     * Marks the row deleted and returns the same "id"/"edit" result as a save, so the caller
     * refreshes.
     */
    private void Delete(View view) {

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.delete))
                .setIcon(android.R.drawable.ic_dialog_info)
                .setMessage(getString(R.string.delitem))
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        taskDatabase.markDeleted(itemId);
                        finishWithResult();

                    }
                })
                .setNegativeButton(getString(R.string.cancel), null).show();

    }

    /**
     * Leaves without setting a result, so nothing is saved.
     */
    public void Back(View view) {
        finish();
    }

    public void Save(View view) {

        String values[] = collectValues();

        // Each value arrives quoted, so a length of 2 means an empty string. The task is refused
        // only when both subject and body are empty.
        if (values[9].length()==2 && values[10].length()==2) {
            Toast.makeText(getApplicationContext(),getString(R.string.entersubject),Toast.LENGTH_SHORT).show();
            return;
        }

        // Must keep the same order and count (20) as the indices filled in collectValues.
        String fields[] = "Start,End,Regenerate,ReminderDaysBeforeStart,Style,RecurrenceType,Interval,DayOfWeekMask,PatternEndDate,Subject,Body,CREATETIME,MODIFYTIME,UID,Status,DateCompleted,Parent,Complete,Importance,Contacts".split(",");
        taskDatabase.saveRecord(fields, values, itemId);
        finishWithResult();
    }

    /**
     * Reads the number from the label rather than the position, so an extra entry such as "33%"
     * added by loadTask saves as 33. Returns -1 if the label has no digits.
     */
    public final int selectedPercent() {
        int pc = -1;
        String val = percentSpinner.getSelectedItem().toString();
        val = val.replaceAll("[^0-9]", "").trim();
        if (val.length() > 0)
            pc = Integer.parseInt(val);
        return pc;
    }

    /**
     * Reads the day count from the label text, so an extra entry such as "14 days" added by
     * loadTask saves as 14. The "at start" entry gives 0; -1 when the label has no digits, as with
     * the "none" entry.
     */
    public final int selectedReminderDays() {
        int days = -1;
        String val = reminderSpinner.getSelectedItem().toString();
        if (val.equals(getString(R.string.reminderwhen)))
            return 0;
        val = val.replaceAll("[^0-9]", "").trim();
        if (val.length() > 0)
            days = Integer.parseInt(val);
        return days;
    }

    // Column values, quoted for SQL, in the order of the field names used by Save
    public final String[] collectValues() {
        // Every slot defaults to an empty SQL string, so fields never filled below are stored as
        // ''.
        String values[] = new String[20];
        for (int n=0;n<values.length;n++){
            values[n] = "''";
        }

        Date dtStart = dateUtils.parseDate(startEdit.getText().toString(), getString(R.string.shortday));
        Date dtEnd = dateUtils.parseDate(endEdit.getText().toString(), getString(R.string.shortday));
        Date dtCompleted =null;
        // A completion date counts only while its row is visible, which is only when status is
        // Done.
        if (completedLayout.getVisibility()==View.VISIBLE){
             dtCompleted = dateUtils.parseDate(completedEdit.getText().toString(), getString(R.string.shortday));
        }
        SimpleDateFormat dbFormat = new SimpleDateFormat("yyyy-MM-dd");

        // Start and end are swapped when reversed, so the stored start is never after the stored
        // end.
        if (dtStart != null && dtEnd != null && dtStart.after(dtEnd)) {
            Date tmp = dtEnd;
            dtEnd = dtStart;
            dtStart = tmp;
        }

        if (dtStart != null) {
            values[0] = "'" + dbFormat.format(dtStart) + "'";
        }
        if (dtEnd != null) {
            values[1] = "'" + dbFormat.format(dtEnd) + "'";
        }

        // A completion date forces status 2 (Done), whatever the spinner shows. Quoted, as
        // TaskDatabase makes the next occurrence of a repeating task on '2'.
        if (dtCompleted != null) {
            values[14] = "'2'";
            values[15] = "'" + dbFormat.format(dtCompleted) + "'";
        }
        else
            values[14] = ""+statusSpinner.getSelectedItemPosition();

        // Other statuses, percent, importance, reminder days and parent are stored as unquoted
        // numbers.
        values[17] = "" + selectedPercent();
        values[18] = "" + importanceSpinner.getSelectedItemPosition();
        values[3] = "" + selectedReminderDays();


        values[2] = "'" + repeatRegen + "'";
        values[5] = "'" + repeatType + "'";
        values[6] = "'" + repeatInterval + "'";
        values[7] = "'" + repeatMask + "'";
        values[8] = "'" + repeatEnd + "'";


        String subject = ((EditText) findViewById(R.id.txtSubject)).getText().toString().replace("'","''");
        values[9] = "'" + subject + "'";

        String body = bodyEdit.getText().toString().replace("'","''");
        values[10] = "'" + body + "'";

        SimpleDateFormat dbFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date now = new Date(System.currentTimeMillis());

        values[11] = "'" + dbFormat2.format(now) + "'";
        values[12] = "'" + dbFormat2.format(now) + "'";
        // A new UID from the current time in hex is built on every save.
        values[13] = "'" + Long.toHexString(System.currentTimeMillis()) + "'";

        values[16] = Integer.toString(parentId);

        // The tag holds the raw contact value; the visible text is only the names built from it.
        if (contactsEdit.getTag()!=null){
            values[19] = "'" + contactsEdit.getTag().toString() + "'";
        }


        return values;
    }

    /**
     * Rebuilds the linked-item list for the current uid. Selection is reset to the first row after
     * each load.
     */
    public final void loadLinks() {
        linkItems.clear();
        linkLoader.loadItems(linkItems, uid, false);

        String[] from = new String[]{"icon", "subject", "time_loc",  "id"};

        EventListAdapter adapter = new EventListAdapter(this,
                linkItems, R.layout.list_item, from,
                new int[]{R.id.imgIcon, R.id.txtTitle, R.id.txtDesc});
        linksList.setAdapter(adapter);
        dateUtils.scrollListTo(linksList,0);

    }

    public final void openLink(String name,String value){

        // Empty ids are ignored; substring(2) below needs at least two characters.
        if (name.equals("id")){
            if (value.length()==0)
                return;
        }
        dateUtils.openAttachment(this, linkLoader, value.substring(2));
    }

    /**
     * Keeps the task length when the start date moves: the end is shifted by the days between the
     * new start and the previous one. A 3-day task stays 3 days long.
     */
    public final void fixEndDate() {
        Date dtStart = dateUtils.parseDate(startEdit.getText().toString(), getString(R.string.shortday));
        Date dtEnd = dateUtils.parseDate(endEdit.getText().toString(), getString(R.string.shortday));

        // With no valid end date, the end simply copies the start text, and the start is the one
        // a later move is measured from.
        if (dtEnd == null) {
            endEdit.setText(startEdit.getText().toString());
            lastStartDate = dtStart;
            return;
        }
        // A null lastStartDate, set when the start field was empty, is seeded here so the first
        // start pick does not shift the end.
        if (dtStart != null && lastStartDate == null) {
            lastStartDate = dtStart;
        }
        if (dtStart != null && dtEnd != null) {
            int daysDiff = dateUtils.daysBetween(dtStart, lastStartDate);
            if (daysDiff != 0) {
                lastStartDate = dtStart;
                if (endEdit.getText().toString().length() > 0) {
                    dtEnd = dateUtils.addToField(java.util.Calendar.DAY_OF_YEAR, dtEnd, daysDiff);
                    endEdit.setText(dateUtils.formatDate(dtEnd, getString(R.string.shortday)));
                } else {
                    endEdit.setText(startEdit.getText().toString());
                }
            }
        }
    }


    /**
     * Returns the item id, which is null for a new task, with "edit"=1 to the caller.
     */
    public void finishWithResult(){
        Intent intent = new Intent();
        intent.putExtra("id", itemId);
        intent.putExtra("edit", "1");
        setResult(RESULT_OK, intent);
        // The reminder service sets its alarm anew from the stored items.
        startService(new Intent(this, StartService.class));
        finish();
    }

    /**
     * The start date the end was last aligned to; fixEndDate compares against it.
     */
    public Date lastStartDate;

    /**
     * Shares request code 0 with the repeat screen; onActivityResult tells them apart by extras.
     */
    public final void pickContact() {
        Intent i = new Intent(this, SearchResultActivity.class).putExtra("selectmode", "1");
        startActivityForResult(i, 0);
    }

    @SuppressWarnings("deprecation")
    public final void showDatePicker(final EditText view, final boolean setEndDate, boolean showClearButton) {

        // The shared calendar is only moved when the field holds a date, so an empty field opens
        // at the last date shown.
        Date viewDate = dateUtils.parseDate(view.getText() + "", getString(R.string.shortday));
        if (viewDate != null)
            calendar.setTime(viewDate);

        DatePickerDialog dp = new DatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int y, int mo, int d) {

                        if (view.getId() == startEdit.getId()) {
                            if (view.getText().toString().length() == 0) {
                                lastStartDate = null;
                            }
                        }

                        // The deprecated Date constructor takes years since 1900 and a 0-based
                        // month, which matches the picker's month.
                        view.setText(dateUtils.formatDate(new Date(y - 1900, mo, d), getString(R.string.shortday)));
                        if (setEndDate) {
                            updateRepeatLabel();
                            fixEndDate();
                        }

                    }
                }, calendar.get(Calendar.YEAR), calendar
                .get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        // The negative button clears the field instead of cancelling. The completion field gets no
        // such button.
        if (showClearButton)
            dp.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.remove), new ClearButtonListener(this,view));
        dp.show();
    }


    public final void bindListeners() {

        saveLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Save(view);
            }
        });

        startEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showDatePicker(startEdit, true, true);
            }
        });

        endEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showDatePicker(endEdit, false, true);
            }
        });

        completedEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showDatePicker(completedEdit, false, false);
            }
        });


        contactsEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                pickContact();
            }
        });

        contactsPopup = new PopupMenu(this, findViewById(R.id.txtContacts));
        contactsMenu = contactsPopup.getMenu();
        getMenuInflater().inflate(R.menu.selectcontacts, contactsMenu);

        // "Remove" clears both text and tag, so the next save stores an empty contacts value.
        contactsPopup
                .setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    public boolean onMenuItemClick(MenuItem item) {

                        switch(item.getItemId()){
                            case R.id.action_remove:
                                contactsEdit.setText("");
                                contactsEdit.setTag(null);
                                break;
                        }
                        return true;

                    }
                });


        contactsEdit.setLongClickable(true);
        contactsEdit.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View pView) {
                // The popup is offered only when contacts are set.
                if (contactsEdit.getTag()!=null)
                    contactsPopup.show();
                return true;
            }
        });

        statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The completion date row is shown only for status 2 (Done).
                completedLayout.setVisibility(position !=2?View.GONE:View.VISIBLE);

                // Percent items run 0%, 5% ... 100% at positions 0..20. lastPercentPos remembers a
                // partial value so it can be restored when leaving Not Started or Done.
                switch (position) {
                    case 0://Not Started
                        if (!percentSpinner.getSelectedItem().toString().equals("100%")){
                            lastPercentPos = percentSpinner.getSelectedItemPosition();
                        }
                        percentSpinner.setSelection(0);
                        break;
                    default://In progress, waiting, deferred
                        if (lastPercentPos > 0 && percentSpinner.getSelectedItem().toString().equals("100%") || percentSpinner.getSelectedItem().toString().equals("0%")) {
                            percentSpinner.setSelection(lastPercentPos);
                            lastPercentPos = 0;
                        }
                        break;
                    case 2://Done
                        if (!percentSpinner.getSelectedItem().toString().equals("0%")){
                            lastPercentPos = percentSpinner.getSelectedItemPosition();
                        }
                        // Position 20 is 100% (20 x 5).
                        percentSpinner.setSelection(20);
                        // Marking Done fills in today as the completion date only if none is set.
                        if (completedEdit.getText().length()==0) {
                            Date now = new Date(System.currentTimeMillis());
                            completedEdit.setText(dateUtils.formatDate(now,getString(R.string.shortday)));
                        }
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        percentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Percent drives status: 0% means Not Started, 100% means Done, and anything else
                // means In Progress. Waiting and Deferred (positions 3 and 4) are kept for values
                // other than 100%.
                if (position ==0) {
                    if (statusSpinner.getSelectedItemPosition()>=3) return;
                    statusSpinner.setSelection(0);
                }
                else if (percentSpinner.getItemAtPosition(position).toString().equals("100%")) {
                    statusSpinner.setSelection(2);
                }
                else {
                    if (statusSpinner.getSelectedItemPosition()>=3) return;
                    statusSpinner.setSelection(1);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Hands the current repeat settings and the start date, or today if it is empty, to
        // RepeatActivity. The result comes back in onActivityResult.
        repeatLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                Date dt = dateUtils.parseDate(startEdit.getText().toString(),getString(R.string.shortday));
                if (dt==null) dt = new Date(System.currentTimeMillis());
                bundle.putString("date", dateUtils.formatDate(dt, getString(R.string.shortday)));
                bundle.putInt("type", repeatType);
                bundle.putInt("mask", repeatMask);
                bundle.putInt("interval", repeatInterval);
                bundle.putInt("regen", repeatRegen);
                bundle.putString("end", repeatEnd);
                Intent i = new Intent(TaskActivity.this, RepeatActivity.class);
                i.putExtras(bundle);
                startActivityForResult(i, 0);
            }
        });

        deleteLabel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Delete(view);
            }
        });

    }

    /**
     * Row column indices here differ from the field order used by Save.
     */
    public final void loadTask() {


        taskDatabase.loadRow(itemId);

        parentId = dateUtils.toInt(taskDatabase.getField(21));
        subjectEdit.setText(taskDatabase.getField(3));

        Date Start = dateUtils.parseDate(taskDatabase.getField(1));
        Date End = dateUtils.parseDate(taskDatabase.getField(2));
        Date Completed = dateUtils.parseDate(taskDatabase.getField(12));

        startEdit.setText(dateUtils.formatDate(Start, getString(R.string.shortday)));
        endEdit.setText(dateUtils.formatDate(End, getString(R.string.shortday)));
        // Aligning lastStartDate with the loaded start lets a later start change shift the end.
        lastStartDate = Start;

        int status = 0;
        int percentComplete =  0;

        status =  dateUtils.toInt(taskDatabase.getField(9));
        percentComplete = dateUtils.toInt(taskDatabase.getField(10));
        // 100% and Done imply each other: either one forces the other.
        if (percentComplete==100) status = 2;

        if (status ==2){
            completedEdit.setText(dateUtils.formatDate(Completed, getString(R.string.shortday)));
            percentComplete = 100;
        }

        statusSpinner.setSelection(status);

        // Values that are not a multiple of 5 get an extra item at position 21, after the 21
        // standard ones. For example, 33 adds "33%" at position 21.
        if (percentComplete % 5 == 0) {
            percentSpinner.setSelection(percentComplete / 5);
        } else {
            percentItems.add(percentComplete + "%");
            percentSpinner.setSelection(21);
        }

        showContactName(taskDatabase.getField(8));
        repeatType = dateUtils.toInt(taskDatabase.getField(15));
        repeatMask = dateUtils.toInt(taskDatabase.getField(17));
        repeatInterval = dateUtils.toInt(taskDatabase.getField(16));
        repeatRegen = dateUtils.toInt(taskDatabase.getField(19));
        repeatEnd = taskDatabase.getField(18);
        updateRepeatLabel();

        int importance = Integer.parseInt(taskDatabase.getField(11));
        importanceSpinner.setSelection(importance);


        bodyEdit.setText(taskDatabase.getField(4));

        int reminderdays = Integer.parseInt(taskDatabase.getField(7));
        // Position 0 is "none" (-1) and positions 1..8 hold days 0..7. Any other count is appended
        // as position 9. For example, 14 adds a "14 days" label.
        switch (reminderdays) {
            case -1:
                reminderSpinner.setSelection(0);
                break;
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                reminderSpinner.setSelection(reminderdays + 1);
                break;
            default:
                reminderItems.add(getString(R.string.reminderbefore).replace("|1", "" + reminderdays).replace("|2", getString(R.string.days)));
                reminderSpinner.setSelection(9);
        }

        uid = taskDatabase.getField(6);
        loadLinks();
        // The links section is shown only when the task has linked items.
        linksLayout.setVisibility(linksList.getAdapter().getCount() > 0 ? View.VISIBLE : View.GONE);

    }

    public final void showContactName(String contacts) {
        contactsEdit.setText(contactResolver.buildNameList(contacts));
        contactsEdit.setTag(contacts);
    }

    public final void updateRepeatLabel() {
        Date StartDate = dateUtils.parseDate(startEdit.getText().toString(), getString(R.string.shortday));
        if (StartDate==null) StartDate = new Date(System.currentTimeMillis());
        String details = "";

        // A repeatRegen of 0 is described from the start date with CalendarStore; otherwise
        // TaskDatabase builds the text. Both fall back to today when the start is empty.
        if (repeatRegen==0)
            details = new CalendarStore(this).describeRepeat(StartDate, repeatType, repeatInterval, repeatMask, dateUtils.parseDate(repeatEnd));
        else
            details = taskDatabase.describeRecurrence(repeatType, repeatInterval, dateUtils.parseDate(repeatEnd));
        repeatLabel.setText(details);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == RESULT_OK) {
            // Both child screens use request code 0: an "id" extra means a picked contact, and a
            // "type" extra means repeat settings.
            if (data.getExtras().containsKey("id"))
                contactResolver.appendContactName(contactsEdit, data.getExtras().getString("id"));
            else if (data.getExtras().containsKey("type")) {
                repeatType = data.getExtras().getInt("type");
                repeatInterval = data.getExtras().getInt("interval");
                repeatMask = data.getExtras().getInt("mask");
                repeatRegen = data.getExtras().getInt("regen");
                repeatEnd = data.getExtras().getString("end");
                updateRepeatLabel();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_task);

        // Orientation is locked to portrait on devices without a hardware keyboard.
        int t = this.getResources().getConfiguration().keyboard;
        if (t==Configuration.KEYBOARD_NOKEYS)//no keyboard
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        linksList = (ListView) findViewById(R.id.lvLinks);

        linksList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String value = linkItems.get(position).get("id").toString();
                openLink("id",value);
            }
        });

        titleLabel = (TextView) findViewById(R.id.lblTitle);
        saveLabel = (TextView) findViewById(R.id.lblSave);

        taskDatabase = new TaskDatabase(this);
        contactResolver = new SqliteContactStore(this);
        linkLoader = new EventLoader(this);

        subjectEdit = (EditText) findViewById(R.id.txtSubject);
        startEdit = (EditText) findViewById(R.id.txtStart);
        endEdit = (EditText) findViewById(R.id.txtEnd);
        completedEdit = (EditText) findViewById(R.id.txtCompleted);
        contactsEdit = (EditText) findViewById(R.id.txtContacts);

        deleteLabel =  (TextView) findViewById(R.id.lblDel);
        linksLayout = (LinearLayout) findViewById(R.id.linearLayoutLinks);

        statusSpinner = (Spinner) findViewById(R.id.cboStatus);
        statusItems.add(getString(R.string.notstarted));
        statusItems.add(getString(R.string.inprogress));
        statusItems.add(getString(R.string.done));
        statusItems.add(getString(R.string.waitting));
        statusItems.add(getString(R.string.deferred));

        ArrayAdapter<String> adapter4 = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item,
                statusItems);
        statusSpinner.setAdapter(adapter4);


        percentSpinner = (Spinner) findViewById(R.id.cboCompleted);
        for (int percent = 0; percent <= 100; percent += 5) {
            percentItems.add(percent + "%");
        }
        ArrayAdapter<String> adapter01 = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item,
                percentItems);
        percentSpinner.setAdapter(adapter01);

        importanceSpinner = (Spinner) findViewById(R.id.cboImportance);
        importanceItems.add(getString(R.string.low));
        importanceItems.add(getString(R.string.normal));
        importanceItems.add(getString(R.string.high));

        ArrayAdapter<String> adapter11 = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item,
                importanceItems);
        importanceSpinner.setAdapter(adapter11);

        repeatLabel = (TextView) findViewById(R.id.lblRepeatDetails);
        completedLayout = (LinearLayout) findViewById(R.id.grdCompleted);

        reminderSpinner = (Spinner) findViewById(R.id.cboReminder);

        reminderItems.add(getString(R.string.none));
        reminderItems.add(getString(R.string.reminderwhen));
        for (int days=1; days < 8; days++) {
            reminderItems.add(getString(R.string.reminderbefore).replace("|1", "" + days).replace("|2", getString(R.string.days)));
        }

        ArrayAdapter<String> adapter22 = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,reminderItems);
        reminderSpinner.setAdapter(adapter22);

        bodyEdit = (EditText) findViewById(R.id.txtBody);


        // Listeners are bound before loadTask, so the selections it sets go through the
        // status/percent listeners.
        bindListeners();


        Bundle bundle = getIntent().getExtras();
        itemId = bundle.getString("id");


        // Only existing tasks show the delete row.
        if (itemId != null) {

            loadTask();
            ((LinearLayout) findViewById(R.id.linearLayoutDel)).setVisibility(View.VISIBLE);

        } else {

            String pi = bundle.getString("parent");
            if (pi != null) {
                parentId = Integer.parseInt(pi);
            }
            if (parentId > 0)
                titleLabel.setText(getString(R.string.newsubitem));

            // A new task has no start yet; seeding lastStartDate with today keeps fixEndDate from
            // treating the first start pick as a jump.
            lastStartDate = new Date(System.currentTimeMillis());
            updateRepeatLabel();

            dateUtils.configureTextInput(subjectEdit);

            if (parentId <= 0)
                titleLabel.setText(getString(R.string.newitem));
            // Position 1 is "normal" importance.
            importanceSpinner.setSelection(1);
            linksLayout.setVisibility(View.GONE);
        }
    }

}
