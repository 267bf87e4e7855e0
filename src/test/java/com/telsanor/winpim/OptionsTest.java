/*
 * Robolectric tests of the options screen. Each builds a fresh OptionsActivity over the shared
 * application, sets its widgets, presses save or another label, and checks three things: the
 * toast, the result intent and the SharedPreferences it wrote. Preferences persist within a test,
 * so a second options() call shows what an earlier save stored. The save helper waits until the
 * screen closes or a toast other than the logging-in one appears, because sign-in runs against a
 * local stub cloud server. Import tests register stub content providers before building the screen
 * and call the permission callback by hand.
 */
package com.telsanor.winpim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.DeviceContactsProvider.add;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.CheckBox;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.CloudServer;
import stubs.DeviceCalendarProvider;
import stubs.DeviceContactsProvider;
import stubs.UpdateServer;
import unnamed.AppUtils;
import unnamed.CalendarStore;
import unnamed.SqliteContactStore;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest {
	/**
	 * The cast lets prefs() open the same preference files the activity reads and writes.
	 */
	final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
	/**
	 * Gives tests the same key and encrypt/decrypt pair as the screen, so a stored password can be
	 * seeded and checked in its stored form.
	 */
	final AppUtils utils = new AppUtils();

	OptionsActivity options() {
		// setup() runs create, start and resume, so the widgets already hold the values loaded
		// from preferences when the test touches them.
		return Robolectric.buildActivity(OptionsActivity.class).setup().get();
	}

	SharedPreferences prefs(String name) {
		// Mode 0 is private mode; the name picks which of the separate preference files
		// ("winpim.net", "server", "settings") is opened.
		return app.getSharedPreferences(name, 0);
	}

	/** Presses save; the toast it ends with other than "logging in" (null when the screen closed), at most 10 s. */
	static String save(OptionsActivity o) throws InterruptedException {
		// Resetting first means the toast count reflects only this press.
		ShadowToast.reset();
		o.saveLabel.performClick();
		// && binds tighter than ||, so the wait ends when the screen is finishing, or when some
		// toast exists and the latest one is not the logging-in message shown while the request is
		// pending.
		ShellTest.await(() -> o.isFinishing() || ShadowToast.shownToastCount() > 0 && !o.getString(R.string.logining).equals(ShadowToast.getTextOfLatestToast()));
		// Null means the save succeeded and closed the screen; callers compare against it.
		return o.isFinishing() ? null : ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Turns the boxes into one digit each, in argument order; for example checked, unchecked,
	 * checked gives "101", so many states fit one assertion.
	 */
	static String checks(CheckBox... boxes) {
		String text = "";
		for (CheckBox box : boxes) text += box.isChecked() ? "1" : "0";
		return text;
	}

	@Test
	public void everySettingIsSavedAndShownAgain() {
		// An account name and encrypted password are stored up front, and with them the save below
		// finishes with the lock box checked.
		prefs("winpim.net").edit().putString("name", "ann@home.example").putString("pwd2", utils.encrypt(utils.getKey(), "pw")).commit();
		OptionsActivity o = options();
		o.defaultViewSpinner.setSelection(3);
		o.taskSortSpinner.setSelection(4);
		o.noteSortSpinner.setSelection(0);
		o.diarySortCheck.setChecked(false);
		o.lockCheck.setChecked(true);
		o.useFingerCheck.setChecked(false);
		o.webCheck.setChecked(true);
		o.calendarCheck.setChecked(false);
		o.serverCheck.setChecked(true);
		o.ipEdit.setText("127.0.0.1:6512");
		o.serverNameEdit.setText("me");
		o.serverPwdEdit.setText("secret");
		o.serverTasksCheck.setChecked(false);
		// A plain click suffices because this save is expected to finish before the next line
		// checks isFinishing.
		o.saveLabel.performClick();
		assertTrue(o.isFinishing());
		Intent result = shadowOf(o).getResultIntent();
		// Both sort-order extras must be in the result handed back to the caller after the sort
		// spinners were set.
		assertTrue(result.hasExtra("taskorderchanged") && result.hasExtra("noteorderchanged"));

		// A new instance reloads everything from preferences, so each assertion below checks a
		// save-and-load round trip.
		o = options();
		assertEquals(3, o.defaultViewSpinner.getSelectedItemPosition());
		assertEquals(4, o.taskSortSpinner.getSelectedItemPosition());
		assertEquals(0, o.noteSortSpinner.getSelectedItemPosition());
		// Expected "0110": diary sort off, account on, lock on, fingerprint off; the account box
		// comes back checked though the test never touched it, since only the seeded name and
		// password set it.
		assertEquals("0110", checks(o.diarySortCheck, o.accountCheck, o.lockCheck, o.useFingerCheck));
		// Expected "1101111101": only the calendar and server-tasks boxes are off, matching the
		// two boxes cleared above; the untouched boxes come back checked.
		assertEquals("1101111101", checks(o.webCheck, o.contactsCheck, o.calendarCheck, o.tasksCheck, o.notesCheck, o.serverCheck,
				o.serverContactsCheck, o.serverCalendarCheck, o.serverTasksCheck, o.serverNotesCheck));
		// The password field shows the plain value, so loading decrypts what was stored under
		// pwd2.
		assertEquals("ann@home.example pw 127.0.0.1:6512 me secret", o.nameEdit.getText() + " " + o.pwdEdit.getText() + " "
				+ o.ipEdit.getText() + " " + o.serverNameEdit.getText() + " " + o.serverPwdEdit.getText());
	}

	@Test
	public void lockWithoutAnAccountAndAServerWithoutAddressAreRefused() throws Exception {
		OptionsActivity o = options();
		o.defaultViewSpinner.setSelection(2);
		o.lockCheck.setChecked(true);
		// Lock without an account is refused before anything is written, so the default view
		// chosen above never reaches preferences.
		assertEquals(o.getString(R.string.enteraccount), save(o));
		assertFalse(prefs("winpim.net").contains("defaultview"));
		o.lockCheck.setChecked(false);
		o.serverCheck.setChecked(true);
		o.serverNameEdit.setText("me");
		// With the lock off, a server with a name but no address is refused with a different
		// message, and the ip preference stays empty.
		assertEquals(o.getString(R.string.enteraccountip), save(o));
		assertEquals("", prefs("server").getString("ip", ""));
		// A refused save keeps the screen open for correction.
		assertFalse(o.isFinishing());
	}

	@Test
	public void signInShowsEachAnswerOfTheCloudAndSavesOnSuccess() throws Exception {
		// The stub listens on a free port (0) and keeps its files in a temporary directory; the
		// trailing arguments are the accounts it knows.
		CloudServer cloud = new CloudServer(0, Files.createTempDirectory("cloud").toFile(), "", "opt@home.example:pw", "old@home.example:pw:expired");
		String url = "http://127.0.0.1:" + cloud.port();
		// The screen reads the cloud base address from the "settings" file, so this must be
		// written before options() builds it.
		prefs("settings").edit().putString("cloudurl", url).commit();
		OptionsActivity o = options();
		o.accountCheck.setChecked(true);
		o.webCheck.setChecked(true);
		// Each row holds a name, a password and the string resource name the save must end with:
		// empty name, unknown account, wrong password, account without membership, expired
		// account.
		String[][] tries = {{"", "pw", "enteraccountpwd"}, {"nobody@home.example", "pw", "accountnotexists"}, {"opt@home.example", "bad", "pwdnotok"},
				{"opt@home.example", "pw", "memberonly"}, {"old@home.example", "pw", "accountexpired"}};
		for (String[] t : tries) {
			o.nameEdit.setText(t[0]);
			o.pwdEdit.setText(t[1]);
			// getIdentifier turns the resource name into its id; the name also serves as the
			// assertion message.
			assertEquals(t[2], o.getString(o.getResources().getIdentifier(t[2], "string", o.getPackageName())), save(o));
		}
		// Nothing listens on port 1 here, so the request fails with the network-error toast, and
		// the stored name stays empty.
		prefs("settings").edit().putString("cloudurl", "http://127.0.0.1:1").commit();
		assertEquals(o.getString(R.string.neterror), save(o));
		assertEquals("", prefs("winpim.net").getString("name", ""));

		prefs("settings").edit().putString("cloudurl", url).commit();
		// With membership granted, the same credentials now pass, and save() returns null because
		// the screen finished.
		CloudServer.grantMembership("opt@home.example");
		o.nameEdit.setText("opt@home.example");
		assertEquals(null, save(o));
		assertEquals("opt@home.example", prefs("winpim.net").getString("name", ""));
		// The password is stored encrypted under pwd2 and decrypts back to the typed value.
		assertEquals("pw", utils.decrypt(utils.getKey(), prefs("winpim.net").getString("pwd2", "")));
		assertTrue(prefs("winpim.net").getBoolean("SyncContacts", false));
		// Closing the stub frees its port for later tests.
		cloud.close();
	}

	@Test
	public void registerPrivacyAndTheManualVersionCheck() throws Exception {
		OptionsActivity o = options();
		o.registerLabel.performClick();
		// The register label starts an activity whose data is the sign-up site address.
		assertEquals("http://www.organizer.example", shadowOf(o).getNextStartedActivity().getDataString());
		o.privacyLabel.performClick();
		// The started intent is replayed into a real NoteReadActivity to check that the statement
		// renders there read-only, with the edit label hidden.
		NoteReadActivity page = Robolectric.buildActivity(NoteReadActivity.class, shadowOf(o).getNextStartedActivity()).setup().get();
		assertTrue(shadowOf(page.webView).getLastLoadData().data.contains("<h3>Privacy statement</h3>"));
		assertEquals(View.GONE, page.editLabel.getVisibility());

		// a check that fails (nothing listens at the address) leaves later taps free to ask again;
		// the installed version (versionCode 1) is the newest
		o.infoLabel.performClick();
		// The stub is started on a free port and reports version code 1 and name "1.0", the same
		// as the installed build.
		HttpServer update = UpdateServer.start(0, 1, "1.0", "");
		prefs("settings").edit().putString("updateurl", "http://127.0.0.1:" + update.getAddress().getPort() + "/version.json").commit();
		// The tap is repeated inside the wait because the earlier failed check may still be
		// running; the loop ends at the first "is newest" toast.
		ShellTest.await(() -> {
			o.infoLabel.performClick();
			return o.getString(R.string.isnew).equals(ShadowToast.getTextOfLatestToast());
		});
		// stop(0) shuts the server down without waiting.
		update.stop(0);
	}

	String imported(OptionsActivity o, int count, int section) {
		// The message carries |1 and |2 placeholders, filled with the count and the section name;
		// for example 2 and the calendar string for the calendar import.
		return o.getString(R.string.importssuccess).replace("|1", "" + count).replace("|2", o.getString(section));
	}

	/** Opens the import dialog, unchecks one filter (or none) and presses OK. */
	void importContacts(OptionsActivity o, int uncheck) {
		o.importContactsLabel.performClick();
		// The latest dialog is the filter list the label just opened.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Idling lets the dialog finish showing, so its list view exists before an item is
		// clicked.
		shadowOf(Looper.getMainLooper()).idle();
		// Clicking item n toggles that filter off; -1 keeps all filters on.
		if (uncheck >= 0) dialog.getListView().performItemClick(null, uncheck, uncheck);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the import posted by OK and shows its toast.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void phoneContactsAreImportedByEachFilterAfterPermission() {
		// The stub provider must be registered under the contacts authority before the screen
		// queries it.
		Robolectric.setupContentProvider(DeviceContactsProvider.class, "com.android.contacts");
		ContentValues group = new ContentValues();
		group.put("title", "Friends");
		// The group row gives the membership value "1" below a titled group to resolve to.
		app.getContentResolver().insert(ContactsContract.Groups.CONTENT_URI, group);
		// Ann has a known phone, Bob a known e-mail, Cy neither
		add(app, 1, "name", "Ann Lee");
		add(app, 1, "phone_v2", "555 1234", 2);
		add(app, 1, "im", "77", 3, 4); // QQ
		add(app, 1, "group_membership", "1");
		add(app, 2, "name", "Bob Ray");
		add(app, 2, "email_v2", "bob@x.example");
		add(app, 3, "name", "Cy Moss");
		SqliteContactStore store = new SqliteContactStore(app);
		// The store already holds the first device contact's phone without its space and the
		// second one's e-mail, so the phone and e-mail filters each match one device contact.
		store.saveRecord(new String[]{"FullName", "MobileTelephoneNumber", "EmailAddress"}, new String[]{"'Old'", "'5551234'", "'bob@x.example'"}, null);
		// Type 9 with a DeletedTime marks a deleted group whose title equals the device group.
		store.execute("insert into main (FullName,Type,DeletedTime) values ('Friends',9,'2024-01-01 00:00:00')");
		OptionsActivity o = options();
		importContacts(o, -1);
		// Without READ_CONTACTS the import asks for it with request code 2 instead of reading.
		assertEquals(2, shadowOf(o).getLastRequestedPermission().requestCode);
		// A denied answer only shows the no-permission toast.
		o.onRequestPermissionsResult(2, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_DENIED});
		assertEquals(o.getString(R.string.nopermission), ShadowToast.getTextOfLatestToast());
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
		o.onRequestPermissionsResult(2, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});
		// With all three filters on, each device contact is kept out by one of them, so the count
		// is 0.
		assertEquals(imported(o, 0, R.string.contacts), ShadowToast.getTextOfLatestToast());
		// each filter left out lets in the one contact it kept out
		for (int filter = 0; filter < 3; filter++) {
			// Each round clears one filter while the other two stay on, so exactly one contact
			// comes in per round.
			importContacts(o, filter);
			assertEquals(imported(o, 1, R.string.contacts), ShadowToast.getTextOfLatestToast());
		}
		// Type 0 rows are contacts: the pre-existing one plus the three imported, in insertion
		// order.
		assertEquals("Old,Ann Lee,Bob Ray,Cy Moss", store.queryToText("select group_concat(FullName) from main where Type=0"));
		// the deleted group of the same name is taken back
		assertEquals("77" + AppUtils.getSeparator(1) + "Friends" + AppUtils.getSeparator(1), store.queryToText(
				"select c.QQ,g.FullName,g.DeletedTime from main c join main g on g.ROWID=c.Parent where c.FullName='Ann Lee'"));
		// A null view is enough; the result must flag the import so the caller can reload.
		o.ReturnPage(null);
		assertTrue(shadowOf(o).getResultIntent().hasExtra("contactsimported"));
	}

	@Test
	public void phoneCalendarIsImported() {
		// The stub is registered under the calendar authority before the screen reads it.
		Robolectric.setupContentProvider(DeviceCalendarProvider.class, CalendarContract.AUTHORITY);
		ContentValues event = new ContentValues();
		event.put(CalendarContract.Events.DTSTART, utils.parseDate("2024-02-10 14:00").getTime());
		// With no end time, the stored end comes from the duration, 45 minutes after the start.
		event.put(CalendarContract.Events.DURATION, "PT45M");
		event.put(CalendarContract.Events.TITLE, "Dentist");
		// In the iCalendar rule, -1SA means the last Saturday of each month.
		event.put(CalendarContract.Events.RRULE, "FREQ=MONTHLY;BYDAY=-1SA");
		app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event);
		ContentValues holiday = new ContentValues();
		holiday.put(CalendarContract.Events.DTSTART, 1718236800000L); // 2024-06-13 00:00 UTC
		holiday.put(CalendarContract.Events.DTEND, 1718323200000L);
		holiday.put(CalendarContract.Events.ALL_DAY, 1);
		holiday.put(CalendarContract.Events.TITLE, "Holiday");
		app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, holiday);
		ContentValues deleted = new ContentValues(holiday);
		// The deleted copy must be skipped, which keeps the count at 2.
		deleted.put(CalendarContract.Events.DELETED, 1);
		app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, deleted);
		// Granting first means the import runs without the permission request path.
		shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
		OptionsActivity o = options();
		o.importCalendarLabel.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the import that OK posted and shows its toast.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(imported(o, 2, R.string.calendar), ShadowToast.getTextOfLatestToast());
		// The repeating event stores RecurrenceType 3 and DayOfWeekMask 3; the all-day one stores
		// equal start and end with no repeat. Separators are swapped for "|" and newlines to make
		// the expectation readable.
		assertEquals("Dentist|2024-02-10 14:00|2024-02-10 14:45|3|3\nHoliday|2024-06-13 00:00|2024-06-13 00:00|0|0", new CalendarStore(app)
				.queryToText("select Subject,Start,End,RecurrenceType,DayOfWeekMask from main order by ROWID").replace(AppUtils.getSeparator(1), "|").replace(AppUtils.getSeparator(0), "\n"));
		o.ReturnPage(null);
		// The result flags the calendar import for the caller.
		assertTrue(shadowOf(o).getResultIntent().hasExtra("calendarimported"));
	}
}
