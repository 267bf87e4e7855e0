/*
 * Shows and edits the app's settings: the default view, the account and lock options, web sync, a
 * private server, the task and note sort orders, and imports of phone contacts and calendar.
 * onCreate reads four preference files ("winpim.net", "server", "tasks", "note") into the
 * controls. ReturnPage writes them back and finishes with a result that tells the caller what
 * changed. Saving a changed account first authenticates on a worker thread, and loginHandler calls
 * ReturnPage only when that succeeds. The update check and the imports report back through a
 * Handler or through the runtime permission callback.
 */
package com.telsanor.winpim;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import unnamed.CalendarStore;
import unnamed.AppUtils;
import unnamed.PermissionHelper;
import unnamed.SqliteContactStore;
import unnamed.SyncTask;
import unnamed.VersionChecker;
import unnamed.WinPimSync;

public class OptionsActivity extends BaseActivity {

    public TextView privacyLabel, saveLabel, registerLabel, infoLabel, importContactsLabel, importCalendarLabel;
    /**
     * Sync and lock check boxes; onCreate fills them from preferences, and ReturnPage reads them
     * when saving. Their listeners show or hide the matching layouts.
     */
    public CheckBox accountCheck, lockCheck, useFingerCheck, webCheck, contactsCheck, calendarCheck, tasksCheck, notesCheck, serverCheck, serverContactsCheck, serverCalendarCheck, serverTasksCheck, serverNotesCheck;
    public Spinner defaultViewSpinner, taskSortSpinner, noteSortSpinner;
    /**
     * Labels for the spinners. Each list's order fixes the meaning of the integer position stored
     * in preferences, so reordering entries changes how saved values are read.
     */
    public List<String> viewOptions = new ArrayList<String>();
    public List<String> taskSortOptions = new ArrayList<String>();
    public List<String> noteSortOptions = new ArrayList<String>();
    public EditText nameEdit, pwdEdit, ipEdit, serverNameEdit, serverPwdEdit;
    public CheckBox diarySortCheck;
    public LinearLayout accountLayout, webLayout, serverLayout;

    /**
     * savedName and savedPwd hold the decrypted values loaded in onCreate. accountName and
     * accountPwd hold what was typed at save time; the login thread and loginHandler read them
     * after saveAccount sets them. savedPwd stays null when no account name was saved.
     */
    public String savedName, accountName, savedPwd, accountPwd;
    /**
     * Sort values as loaded in onCreate, kept so ReturnPage can tell whether the user changed
     * them.
     */
    public int taskSort, noteSort;
    public boolean noteSortDiary;

    public AppUtils helper = new AppUtils();

    public VersionChecker updateChecker;
    public SyncTask updateInfo;
    /**
     * Set only when an import added at least one record; ReturnPage passes them to the caller as
     * result extras.
     */
    public boolean contactsImported, calendarImported;
    public SqliteContactStore contactsImporter;
    public CalendarStore calendarImporter;
    /**
     * Comma-delimited set of checked dialog indexes, with a comma before and after each one so
     * that contains(",1,") matches a whole index. The contacts dialog resets it to all three
     * indexes each time it opens.
     */
    public String importSelection = ",0,1,2,";//是否导入电话|是否导入邮箱|无电话邮箱

    @SuppressLint("HandlerLeak")
    public Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 0://更新
                    // updateInfo was set by the worker thread before it sent message 0, so it is
                    // ready when this runs.
                    if (updateChecker.hasNewVersion()) {
                        helper.showUpdateDialog(OptionsActivity.this, updateInfo, updateChecker, updateHandler);
                    } else {
                        Toast.makeText(OptionsActivity.this, getString(R.string.isnew), Toast.LENGTH_SHORT).show();
                    }
                    // Clearing the checker lets the next tap on the info label start a new check.
                    updateChecker = null;
                    break;
                case 1:
                    Toast.makeText(getApplicationContext(), getString(R.string.nopermission), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    @SuppressLint("HandlerLeak")
    public Handler loginHandler = new Handler() {
        @SuppressLint("HandlerLeak")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -1://网络错误
                    Toast.makeText(getApplicationContext(), getString(R.string.neterror), Toast.LENGTH_SHORT).show();
                    break;
                case 1://帐号不存在
                    Toast.makeText(getApplicationContext(), getString(R.string.accountnotexists), Toast.LENGTH_SHORT).show();
                    break;
                case 2://帐号密码错误
                    Toast.makeText(getApplicationContext(), getString(R.string.pwdnotok), Toast.LENGTH_SHORT).show();
                    break;
                case 3://过期
                    // Codes 3 and 4 block saving only while web sync is checked. Otherwise the
                    // missing break lets control fall through to case 0, so the account is saved
                    // as if login had succeeded.
                    if (webCheck.isChecked()) {
                        Toast.makeText(getApplicationContext(), getString(R.string.accountexpired), Toast.LENGTH_SHORT).show();
                        break;
                    }
                case 4:
                    if (webCheck.isChecked()) {
                        Toast.makeText(getApplicationContext(), getString(R.string.memberonly), Toast.LENGTH_SHORT).show();
                        break;
                    }
                    //未启用同步时按成功处理
                case 0://成功
                    // Stores the name and the password encrypted with helper.getKey(); onCreate
                    // decrypts "pwd2" with the same key. ReturnPage then checks the rest of the
                    // form and finishes the screen.
                    SharedPreferences.Editor editor = getSharedPreferences("winpim.net", 0).edit();
                    editor.putString("name", accountName);
                    editor.putString("pwd2", helper.encrypt(helper.getKey(), accountPwd));
                    editor.apply();
                    ReturnPage(null);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_options);

        // Devices without a hardware keyboard are held in portrait orientation.
        if (getResources().getConfiguration().keyboard == Configuration.KEYBOARD_NOKEYS)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        contactsImporter = new SqliteContactStore(this);
        calendarImporter = new CalendarStore(this);

        // Prepares the calendar store's table before any import can write to it.
        calendarImporter.createTable();

        saveLabel = (TextView) findViewById(R.id.lblSave);
        registerLabel = (TextView) findViewById(R.id.lblRegister);
        infoLabel = (TextView) findViewById(R.id.lblInfo);
        privacyLabel = (TextView) findViewById(R.id.lblPrivacy);
        importContactsLabel = (TextView) findViewById(R.id.lblImportContacts);
        importCalendarLabel = (TextView) findViewById(R.id.lblImportCalendar);
        // Both import labels share one template string, with the "|1" placeholder replaced by the
        // section name.
        importContactsLabel.setText(getString(R.string.importphone).replace("|1", getString(R.string.contacts)));
        importCalendarLabel.setText(getString(R.string.importphone).replace("|1", getString(R.string.calendar)));

        accountCheck = (CheckBox) findViewById(R.id.chkAccount);
        accountLayout = (LinearLayout) findViewById(R.id.layoutAccount);
        lockCheck = (CheckBox) findViewById(R.id.chkLock);
        useFingerCheck = (CheckBox) findViewById(R.id.chkUseFinger);
        defaultViewSpinner = (Spinner) findViewById(R.id.cboDefault);
        viewOptions.add(getString(R.string.contacts));
        viewOptions.add(getString(R.string.calendar));
        viewOptions.add(getString(R.string.tasks));
        viewOptions.add(getString(R.string.notes));
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, viewOptions);
        // Spinner positions 0 to 3 match the "defaultview" integer that is loaded later and saved
        // in ReturnPage.
        defaultViewSpinner.setAdapter(spinnerAdapter);

        taskSortSpinner = (Spinner) findViewById(R.id.cboTasksort);
        this.taskSortOptions.add(getString(R.string.smartsort));
        this.taskSortOptions.add(getString(R.string.importance));
        this.taskSortOptions.add(getString(R.string.start));
        this.taskSortOptions.add(getString(R.string.end));
        this.taskSortOptions.add(getString(R.string.createtime));
        this.taskSortOptions.add(getString(R.string.modifytime));
        ArrayAdapter<String> taskSortAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, taskSortOptions);
        // Positions 0 to 5 are stored as the "sort" integer in the "tasks" preferences; 0, the
        // first entry, is the default when none is saved.
        taskSortSpinner.setAdapter(taskSortAdapter);

        noteSortSpinner = (Spinner) findViewById(R.id.cboNotesort);
        this.noteSortOptions.add(getString(R.string.subject));
        this.noteSortOptions.add(getString(R.string.createtime));
        this.noteSortOptions.add(getString(R.string.modifytime));
        ArrayAdapter<String> noteSortAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, noteSortOptions);
        // Positions 0 to 2 are stored as the "sort" integer in the "note" preferences. The default
        // of 2 selects the third entry added here.
        noteSortSpinner.setAdapter(noteSortAdapter);

        diarySortCheck = (CheckBox) findViewById(R.id.chkDiarySort);

        webCheck = (CheckBox) findViewById(R.id.chkWeb);
        webLayout = (LinearLayout) findViewById(R.id.layoutWeb);
        nameEdit = (EditText) findViewById(R.id.txtName);
        pwdEdit = (EditText) findViewById(R.id.txtPWD);
        contactsCheck = (CheckBox) findViewById(R.id.chkContacts);
        calendarCheck = (CheckBox) findViewById(R.id.chkCalendar);
        tasksCheck = (CheckBox) findViewById(R.id.chkTasks);
        notesCheck = (CheckBox) findViewById(R.id.chkNotes);
        contactsCheck.setText(getString(R.string.sync) + " " + getString(R.string.contacts));
        calendarCheck.setText(getString(R.string.sync) + " " + getString(R.string.calendar));
        tasksCheck.setText(getString(R.string.sync) + " " + getString(R.string.tasks));
        notesCheck.setText(getString(R.string.sync) + " " + getString(R.string.notes));

        serverCheck = (CheckBox) findViewById(R.id.chkServer);
        serverLayout = (LinearLayout) findViewById(R.id.layoutServer);
        ipEdit = (EditText) findViewById(R.id.txtIP);
        serverNameEdit = (EditText) findViewById(R.id.txtServerName);
        serverPwdEdit = (EditText) findViewById(R.id.txtServerPWD);
        serverContactsCheck = (CheckBox) findViewById(R.id.chkServerContacts);
        serverCalendarCheck = (CheckBox) findViewById(R.id.chkServerCalendar);
        serverTasksCheck = (CheckBox) findViewById(R.id.chkServerTasks);
        serverNotesCheck = (CheckBox) findViewById(R.id.chkServerNotes);
        serverContactsCheck.setText(getString(R.string.sync) + " " + getString(R.string.contacts));
        serverCalendarCheck.setText(getString(R.string.sync) + " " + getString(R.string.calendar));
        serverTasksCheck.setText(getString(R.string.sync) + " " + getString(R.string.tasks));
        serverNotesCheck.setText(getString(R.string.sync) + " " + getString(R.string.notes));

        // Save goes through saveAccount, which may authenticate before ReturnPage runs. Any
        // exception is only printed, and the screen stays open.
        saveLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    saveAccount();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Opens the registration web page through an ACTION_VIEW intent. Failures, such as no app
        // to handle it, are only printed.
        registerLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("http://www.organizer.example"));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // getVersionName returns "" if the package lookup fails, and the label then reads "WinPIM
        // v  " followed by the check text.
        String versionText = "WinPIM v" + this.getVersionName() + "  ";
        String checkText = getString(R.string.checknew);
        SpannableStringBuilder style = new SpannableStringBuilder(
                versionText + checkText);
        // Only checkText is coloured, because the span starts at versionText.length(). For example, version
        // "1.0" makes versionText "WinPIM v1.0  " (13 chars), so the span covers 13 to 13 +
        // checkText.length().
        style.setSpan(new ForegroundColorSpan(Color.parseColor("#0687D9")), versionText.length(), versionText.length() + checkText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        infoLabel.setText(style);
        // Tapping the version line checks for a newer version.
        infoLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keeps a second tap from starting another check while one is pending; tested
                // here on the UI thread, which also clears it.
                if (updateChecker != null)
                    return;
                updateChecker = new VersionChecker(OptionsActivity.this);
                // The update check runs off the UI thread, and its outcome arrives as
                // updateHandler message 0.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            // If check() throws, message 0 is never sent, and the catch clears the
                            // checker so a later tap can retry.
                            updateInfo = updateChecker.check();
                            updateHandler.sendEmptyMessage(0);
                        } catch (Exception e) {
                            updateChecker = null;
                            e.printStackTrace();
                        }
                    }
                }.start();
            }
        });

        // Opens the privacy page in NoteReadActivity, passing a file name chosen by whether the
        // locale is Chinese as the "id" extra.
        privacyLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OptionsActivity.this, NoteReadActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("id", helper.isChineseLocale() ? "privacy_chs.htm" : "privacy_eng.htm");
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        importContactsLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the contacts import dialog with three options, all checked at the start
                // to match the reset importSelection.
                String[] items = new String[3];
                boolean[] checkedItems = new boolean[3];
                items[0] = getString(R.string.notimportphone);
                items[1] = getString(R.string.notimportmail);
                items[2] = getString(R.string.notimportnophonemail);

                importSelection = ",0,1,2,";
                for (int i = 0; i < checkedItems.length; i++)
                    checkedItems[i] = true;
                AlertDialog.Builder builder = new AlertDialog.Builder(OptionsActivity.this);
                builder.setTitle(getString(R.string.configmimport).replace("|1", getString(R.string.contacts)));
                // Keeps importSelection in step with the check boxes. For example, unchecking 1
                // turns ",0,1,2," into ",0,2,". Checking it again appends "1," to give ",0,2,1,",
                // which still matches ",1,". The contains test stops an index from being added
                // twice.
                builder.setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int index, boolean checked) {
                        if (checked) {//选择一项就把他的下标放到list中
                            if (!importSelection.contains("," + index + ","))
                                importSelection += index + ",";
                        } else {//当数据中存在数值时删除
                            importSelection = importSelection.replace("," + index + ",", ",");
                        }
                    }
                });
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // importContacts reads importSelection when OK is pressed, so the choices
                        // made in the dialog apply only then.
                        importContacts();
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
                builder.show();
            }
        });

        // The calendar import has no options and only asks for confirmation before importCalendar
        // runs.
        importCalendarLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(OptionsActivity.this);
                builder.setTitle(getString(R.string.configmimport).replace("|1", getString(R.string.calendar)));
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        importCalendar();
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
                builder.show();
            }
        });

        // These four listeners only show or hide the section tied to each check box; the values
        // are saved in ReturnPage.
        accountCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                accountLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        lockCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                useFingerCheck.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        webCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                webLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        serverCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                serverLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        // Loads the account settings. The account section and its sync options are filled only
        // when a saved name exists.
        SharedPreferences preferences = getSharedPreferences("winpim.net", MODE_PRIVATE);
        int defaultView = preferences.getInt("defaultview", 0);
        defaultViewSpinner.setSelection(defaultView);

        savedName = preferences.getString("name", "");
        if (savedName.length() > 0) {
            accountCheck.setChecked(true);
            accountLayout.setVisibility(View.VISIBLE);
            nameEdit.setText(savedName);
            savedPwd = preferences.getString("pwd2", "");
            if (savedPwd.length() > 0) {
                // The stored password is encrypted with helper.getKey(), the same key used when
                // saving it.
                savedPwd = helper.decrypt(helper.getKey(), savedPwd);
                pwdEdit.setText(savedPwd);
            }
            // With an account already saved, the register link is hidden.
            registerLabel.setVisibility(View.GONE);

            // "Lock" and the sync flags default to true when missing. The finger option is loaded
            // only while lock is on, matching the lockCheck listener.
            lockCheck.setChecked(preferences.getBoolean("Lock", true));
            if (lockCheck.isChecked()) {
                useFingerCheck.setVisibility(View.VISIBLE);
                useFingerCheck.setChecked(preferences.getBoolean("UseFinger", true));
            }

            contactsCheck.setChecked(preferences.getBoolean("SyncContacts", true));
            calendarCheck.setChecked(preferences.getBoolean("SyncCalenar", true));
            tasksCheck.setChecked(preferences.getBoolean("SyncTasks", true));
            notesCheck.setChecked(preferences.getBoolean("SyncNotes", true));

            // There is no separate key for web sync. ReturnPage stores each sync flag ANDed with
            // webCheck, so the web box is checked here exactly when at least one stored flag is
            // true.
            if (contactsCheck.isChecked() || calendarCheck.isChecked() || tasksCheck.isChecked() || notesCheck.isChecked()) {
                webCheck.setChecked(true);
                webLayout.setVisibility(View.VISIBLE);
            }
        }

        // The server section is filled only when a server address was saved. ReturnPage writes an
        // empty "ip" when the server is turned off.
        SharedPreferences server_preferences = getSharedPreferences("server", MODE_PRIVATE);
        String saveIP = server_preferences.getString("ip", "");
        if (saveIP.length() > 0) {
            serverCheck.setChecked(true);
            serverLayout.setVisibility(View.VISIBLE);
            ipEdit.setText(saveIP);
            serverNameEdit.setText(server_preferences.getString("name", ""));
            // saveIP is reused to hold the stored password, first encrypted and then decrypted.
            saveIP = server_preferences.getString("pwd2", "");
            if (saveIP.length() > 0) {
                // If decryption throws, the error is printed and the password field stays empty
                // while the rest of the server settings load.
                try {
                    saveIP = helper.decrypt(helper.getKey(), saveIP);
                    serverPwdEdit.setText(saveIP);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            serverContactsCheck.setChecked(server_preferences.getBoolean("SyncContacts", true));
            serverCalendarCheck.setChecked(server_preferences.getBoolean("SyncCalenar", true));
            serverTasksCheck.setChecked(server_preferences.getBoolean("SyncTasks", true));
            serverNotesCheck.setChecked(server_preferences.getBoolean("SyncNotes", true));
        }

        // The loaded sort values are kept in fields as well as shown, so that ReturnPage can
        // compare them with the final selections.
        SharedPreferences tasks_preferences = getSharedPreferences("tasks", MODE_PRIVATE);
        this.taskSort = tasks_preferences.getInt("sort", 0);
        taskSortSpinner.setSelection(this.taskSort);

        SharedPreferences notes_preferences = getSharedPreferences("note", MODE_PRIVATE);
        this.noteSort = notes_preferences.getInt("sort", 2);
        this.noteSortSpinner.setSelection(this.noteSort);
        this.noteSortDiary = notes_preferences.getBoolean("sort_diary", true);
        this.diarySortCheck.setChecked(this.noteSortDiary);
    }

    /**
     * Saves every setting and finishes the screen. It is called by loginHandler on success, by
     * saveAccount, and with a null view as the return action.
     */
    public void ReturnPage(View v) {
        // Lock and web sync both need an account. If either is on without one, nothing is saved
        // and the screen stays open.
        if (!accountCheck.isChecked() && (lockCheck.isChecked() || webCheck.isChecked())) {
            Toast.makeText(getApplicationContext(), getString(R.string.enteraccount), Toast.LENGTH_SHORT).show();
            return;
        }

        SharedPreferences.Editor editor = getSharedPreferences("winpim.net", MODE_PRIVATE).edit();
        editor.putInt("defaultview", defaultViewSpinner.getSelectedItemPosition());
        // Each sync flag is stored as true only while web sync is also checked, which is why
        // onCreate can derive the web box from these flags.
        editor.putBoolean("SyncContacts", contactsCheck.isChecked() && webCheck.isChecked());
        editor.putBoolean("SyncCalenar", calendarCheck.isChecked() && webCheck.isChecked());
        editor.putBoolean("SyncTasks", tasksCheck.isChecked() && webCheck.isChecked());
        editor.putBoolean("SyncNotes", notesCheck.isChecked() && webCheck.isChecked());
        // "Lock" is stored true only together with an account. "UseFinger" is stored true only
        // together with lock, so a checked finger box under a hidden lock saves false.
        editor.putBoolean("Lock", lockCheck.isChecked() && accountCheck.isChecked());
        editor.putBoolean("UseFinger", lockCheck.isChecked() && useFingerCheck.isChecked());
        // commit() writes synchronously, so these values are stored before the server check below
        // can return early. If the server fields are incomplete, the account values stay saved
        // while the server, task and note settings are not written.
        editor.commit();

        String encryptedPwd = "";
        SharedPreferences.Editor preferences = getSharedPreferences("server", MODE_PRIVATE).edit();
        // With the server on, the address and name must be non-empty. The password may be empty,
        // and it is still encrypted.
        if (serverCheck.isChecked()) {
            if (ipEdit.getText().length() == 0 || serverNameEdit.getText().length() == 0) {
                Toast.makeText(getApplicationContext(), getString(R.string.enteraccountip), Toast.LENGTH_SHORT).show();
                return;
            } else {
                preferences.putString("ip", ipEdit.getText().toString());
                preferences.putString("name", serverNameEdit.getText().toString());
                encryptedPwd = helper.encrypt(helper.getKey(), serverPwdEdit.getText().toString());
            }
        } else {
            // With the server off, the address and name are cleared. The empty "ip" is what makes
            // onCreate leave the section unchecked next time.
            preferences.putString("ip", "");
            preferences.putString("name", "");
        }
        // encryptedPwd stays "" unless the server branch above filled it.
        preferences.putString("pwd2", encryptedPwd);
        // The server sync flags are saved whatever the state of serverCheck.
        preferences.putBoolean("SyncContacts", serverContactsCheck.isChecked());
        preferences.putBoolean("SyncCalenar", serverCalendarCheck.isChecked());
        preferences.putBoolean("SyncTasks", serverTasksCheck.isChecked());
        preferences.putBoolean("SyncNotes", serverNotesCheck.isChecked());
        preferences.commit();

        SharedPreferences tasks_preferences = getSharedPreferences("tasks", MODE_PRIVATE);
        // Writes the task sort only when the selection differs from the loaded value, and the same
        // test decides the "taskorderchanged" extra.
        boolean task_order_changed = this.taskSort != taskSortSpinner.getSelectedItemPosition();
        if (task_order_changed) {
            SharedPreferences.Editor tasks_pre_editor = tasks_preferences.edit();
            tasks_pre_editor.putInt("sort", taskSortSpinner.getSelectedItemPosition());
            tasks_pre_editor.commit();
        }

        SharedPreferences notes_preferences = getSharedPreferences("note", MODE_PRIVATE);
        // A note order change means either a different sort position or a different diary setting.
        // Both values are then rewritten together.
        boolean note_order_changed = this.noteSort != noteSortSpinner.getSelectedItemPosition();
        if (!note_order_changed)
            note_order_changed = this.noteSortDiary != this.diarySortCheck.isChecked();
        if (note_order_changed) {
            SharedPreferences.Editor notes_pre_editor = notes_preferences.edit();
            notes_pre_editor.putInt("sort", noteSortSpinner.getSelectedItemPosition());
            notes_pre_editor.putBoolean("sort_diary", this.diarySortCheck.isChecked());
            notes_pre_editor.commit();
        }

        // Extras use the string "1" as a marker and are added only for what actually changed.
        Intent intent = new Intent();
        if (contactsImported)
            intent.putExtra("contactsimported", "1");
        if (calendarImported)
            intent.putExtra("calendarimported", "1");
        if (note_order_changed)
            intent.putExtra("noteorderchanged", "1");
        if (task_order_changed)
            intent.putExtra("taskorderchanged", "1");
        // When nothing changed, no result is set, so the caller gets the default
        // canceled result and no extras.
        if (contactsImported || calendarImported || note_order_changed || task_order_changed)
            setResult(RESULT_OK, intent);
        finish();
    }

    @TargetApi(Build.VERSION_CODES.M)
    public final void importCalendar() {
        // On Android 6 and later, a missing permission starts a runtime request with code 1 and
        // returns. onRequestPermissionsResult then calls this method again, and the check passes
        // if the user granted it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permission = this.checkSelfPermission(android.Manifest.permission.READ_CALENDAR);
            if (permission != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                PermissionHelper.requestPermissions(OptionsActivity.this,
                        new String[]{android.Manifest.permission.READ_CALENDAR},
                        1);
                return;
            }
        } else {
            // Before Android 6, permissions are fixed at install, so a missing one can only be
            // reported.
            boolean hasPermission = AppUtils.hasPermission(OptionsActivity.this, Manifest.permission.READ_CALENDAR);
            if (!hasPermission) {
                Toast.makeText(getApplicationContext(), getString(R.string.nopermission), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        int count = calendarImporter.importFromPhone(OptionsActivity.this);
        // Fills "|1" with the count and "|2" with the section name; the toast is shown even when
        // the count is 0.
        Toast.makeText(getApplicationContext(), getString(R.string.importssuccess).
                replace("|1", count + "").
                replace("|2", getString(R.string.calendar)), Toast.LENGTH_SHORT).show();

        // Only a positive count marks the calendar as imported, which adds the "calendarimported"
        // extra in ReturnPage.
        if (count > 0)
            calendarImported = true;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public final void importContacts() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permission = this.checkSelfPermission(android.Manifest.permission.READ_CONTACTS);
            if (permission != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                PermissionHelper.requestPermissions(OptionsActivity.this,
                        new String[]{Manifest.permission.READ_CONTACTS},
                        2);
                return;
            }
        } else {
            boolean hasPermission = AppUtils.hasPermission(OptionsActivity.this, Manifest.permission.READ_CONTACTS);
            if (!hasPermission) {
                Toast.makeText(getApplicationContext(), getString(R.string.nopermission), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Each of the three booleans is true when its index is still in importSelection. For
        // example, ",0,2," gives true, false, true.
        int count = contactsImporter.importContacts(OptionsActivity.this,
                this.importSelection.contains(",0,"),
                this.importSelection.contains(",1,"),
                this.importSelection.contains(",2,"));
        Toast.makeText(getApplicationContext(), getString(R.string.importssuccess).
                replace("|1", count + "").
                replace("|2", getString(R.string.contacts)), Toast.LENGTH_SHORT).show();

        // Marks contacts as imported only when at least one record was added.
        if (count > 0)
            contactsImported = true;
    }

    /**
     * Decides whether the entered account needs a server login before saving. An unchanged name
     * and password go straight to ReturnPage. Clearing both removes the saved account. Filling
     * only one shows a prompt. Anything else authenticates on a worker thread, and loginHandler
     * acts on the returned code.
     */
    public void saveAccount() {
        if (accountCheck.isChecked()) {
            // The name is trimmed but the password is not, so spaces around the password are kept.
            accountName = nameEdit.getText().toString().trim();
            accountPwd = pwdEdit.getText().toString();
            // savedPwd is null when no account was saved. equals then returns false, and a new
            // entry goes on to the later branches.
            if (accountName.equals(savedName) && accountPwd.equals(savedPwd)) {
                ReturnPage(null);
            } else if (accountName.length() == 0 && accountPwd.length() == 0) {
                SharedPreferences.Editor preferences = getSharedPreferences("winpim.net", MODE_PRIVATE).edit();
                preferences.putString("name", "");
                preferences.putString("pwd2", "");
                preferences.apply();
                ReturnPage(null);
            } else if (accountName.length() == 0 || accountPwd.length() == 0) {
                Toast.makeText(getApplicationContext(), getString(R.string.enteraccountpwd), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.logining), Toast.LENGTH_SHORT).show();
                // The network call runs off the UI thread, and its integer result becomes msg.what
                // for loginHandler.
                new Thread() {
                    @Override
                    public void run() {
                        WinPimSync ws = new WinPimSync(getApplicationContext());
                        int ret = ws.authenticate(accountName, accountPwd);
                        Message msg = Message.obtain();
                        msg.what = ret;
                        loginHandler.sendMessage(msg);
                    }
                }.start();
            }
        } else {
            // With the account box off, the stored name and password are left as they are;
            // ReturnPage then rejects lock or web sync without an account.
            ReturnPage(null);
        }
    }

    /**
     * Returns the package's versionName, or "" if the package lookup throws.
     */
    public final String getVersionName() {
        PackageManager packageManager = getPackageManager();
        String versionName = "";
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked, since each request asks for a single permission; an
        // empty array counts as denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 2:
                    importContacts();
                    break;
                case 1:
                    importCalendar();
                    break;
            }
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.nopermission), Toast.LENGTH_SHORT).show();
        }
    }
}
