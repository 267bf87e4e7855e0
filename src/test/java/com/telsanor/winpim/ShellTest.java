/*
 * Robolectric tests of MainActivity's shell: the tab buttons and the stored default view, launch
 * URIs, the month/day switch of the calendar, sync run from the menu against a local server stub,
 * and the daily version check. The helpers build the activity through setup, idle the main looper
 * before reading the fragment in R.id.body, and pop started intents from the shadow. The static
 * await helper is also used by other test classes. It polls a condition while draining the main
 * looper, because background work posts its results there and nothing on that looper runs until it
 * is idled.
 */
package com.telsanor.winpim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import java.nio.file.Files;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import stubs.OwnServer;
import stubs.UpdateServer;
import unnamed.AppUtils;
import unnamed.CalendarFragment;
import unnamed.ContactsFragment;
import unnamed.DayFragment;
import unnamed.NotesFragment;
import unnamed.ServerConnection;
import unnamed.SqliteContactStore;
import unnamed.TaskListFragment;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
	final Context app = RuntimeEnvironment.getApplication();
	static final AppUtils utils = new AppUtils();

	/** Runs the main looper until the condition holds (background threads post to it), at most 30 s. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		// 1500 rounds of 20 ms sleep make the 30 s limit. The condition is checked before each
		// sleep, so a condition that is already true costs no wait.
		for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			// Idling runs whatever the background threads have posted to the main looper.
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The condition is checked one more time, so a timeout fails as an assertion instead of
		// returning quietly.
		assertTrue(condition.getAsBoolean());
	}

	/** MainActivity as the launcher starts it. */
	ActivityController<MainActivity> launch(Intent intent) {
		// The controller is returned rather than the activity, so a test can take it on through
		// pause, stop, saveInstanceState and destroy.
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	MainActivity start(Intent intent) {
		return launch(intent).get();
	}

	static Object shown(MainActivity main) {
		// Fragment transactions are carried out through the main looper, so it is idled first.
		// Without this, the lookup could still find the previous tab's fragment.
		shadowOf(Looper.getMainLooper()).idle();
		return main.getFragmentManager().findFragmentById(R.id.body);
	}

	static Intent started(Activity activity) {
		// This pops the next started intent, or gives null when there is none. Each call uses one
		// up, so two calls see two different starts.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void tabsStartOnTheStoredViewAndCalendarPressedAgainShowsToday() {
		// A stored defaultview of 2 makes the app open on the tasks tab, as the first assertion
		// shows.
		app.getSharedPreferences("winpim.net", 0).edit().putInt("defaultview", 2).commit();
		MainActivity main = start(new Intent());
		assertTrue(shown(main) instanceof TaskListFragment);
		main.contactsButton.performClick();
		assertTrue(shown(main) instanceof ContactsFragment);
		main.notesButton.performClick();
		assertTrue(shown(main) instanceof NotesFragment);
		main.calendarButton.performClick();
		assertTrue(shown(main) instanceof CalendarFragment);
		// On the calendar tab its button reads "today". Pressing it again moves from a past date
		// back to the current day, which is checked as zero days between the two.
		assertEquals(main.getString(R.string.today), main.calendarButton.getText().toString());
		main.calendarFragment.showDate(utils.parseDate("2020-01-15"));
		main.calendarButton.performClick();
		assertEquals(0, utils.daysBetween(new Date(), main.calendarFragment.getSelectedDate()));
	}

	@Test
	public void plusOnTheTasksTabOpensANewTask() { // the other tabs' tests press it too
		MainActivity main = start(new Intent());
		main.tasksButton.performClick();
		// Idling here lets the tasks tab's fragment take its place before NewItem is called.
		shown(main);
		main.NewItem(null);
		assertEquals(TaskActivity.class.getName(), started(main).getComponent().getClassName());
	}

	@Test
	public void launchUriOpensItsNewItemOnceTheWindowHasFocus() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS); // else its request starts first
		assertNull(started(start(new Intent(Intent.ACTION_VIEW, Uri.parse("winpim://open"))))); // no action, no type: nothing to open
		MainActivity main = start(new Intent(Intent.ACTION_VIEW, Uri.parse("winpim://open?action=newnote")));
		assertTrue(shown(main) instanceof NotesFragment);
		// The new note is not opened on create. The first focus starts NoteActivity, and a second
		// focus starts nothing, so the request is used once.
		assertNull(started(main));
		main.onWindowFocusChanged(true);
		assertEquals(NoteActivity.class.getName(), started(main).getComponent().getClassName());
		main.onWindowFocusChanged(true);
		assertNull(started(main));
	}

	@Test
	public void calendarViewBroadcastSwitchesMonthAndDay() {
		// A defaultview of 1 opens the app on the calendar tab.
		app.getSharedPreferences("winpim.net", 0).edit().putInt("defaultview", 1).commit();
		launch(new Intent()).pause().stop().destroy(); // an earlier window must not take the broadcast
		launch(new Intent()).pause().saveInstanceState(new Bundle()).stop(); // one stopped behind takes it without a crash
		MainActivity main = start(new Intent());
		shown(main);
		main.calendarFragment.showDate(utils.parseDate("2024-05-20"));
		// lblInfo switches between the month view and the day view. The day view takes over the
		// date the month view had selected.
		main.findViewById(R.id.lblInfo).performClick();
		assertTrue(shown(main) instanceof DayFragment);
		assertEquals(utils.parseDate("2024-05-20"), main.dailyFragment.getSelectedDate());
		main.findViewById(R.id.lblInfo).performClick();
		// DayFragment is excluded in this check, so a day view that is also a CalendarFragment
		// cannot pass it.
		assertTrue(shown(main) instanceof CalendarFragment && !(shown(main) instanceof DayFragment));
	}

	@Test
	public void menuSyncsWithTheServerReloadsTheTabAndTellsTheResult() throws Exception {
		// Port 0 gives the stub a free port, which own.port() reads back. The stub gets a new
		// temporary directory and is not run yet.
		OwnServer own = new OwnServer(0, Files.createTempDirectory("own").toFile(), "ann:x", "me:pw");
		// The app is pointed at the stub. The stored password is encrypted with the app's key, in
		// the form the sync reads.
		app.getSharedPreferences("server", 0).edit().putString("ip", "127.0.0.1:" + own.port()).putString("name", "me")
				.putString("pwd2", utils.encrypt(utils.getKey(), "pw")).commit();
		MainActivity main = start(new Intent());
		shown(main);
		// The contact is saved after start, so there is a row for the sync to send and for the
		// server query below to find.
		new SqliteContactStore(app).saveRecord(new String[]{"FullName"}, new String[]{"'Ann Lee'"}, null);
		main.menu.performIdentifierAction(R.id.action_sync, 0);
		// the server answers only once it runs: till then the sync is under way
		await(() -> main.app.isSyncing());
		// The popup menu is reopened before each title check, so the title shows the current sync
		// state.
		main.PopupMenu(null);
		assertEquals(main.getString(R.string.syncing), main.menu.findItem(R.id.action_sync).getTitle().toString());
		// The stub starts answering only here, which lets the sync finish with the "done" toast.
		new Thread(own).start();
		await(() -> main.getString(R.string.done).equals(ShadowToast.getTextOfLatestToast()));
		// The contacts tab has reloaded and now shows the synced row.
		assertEquals("Ann Lee", main.contactsFragment.rows.get(0).get("subject"));
		// A separate connection logs in and reads the server's table directly to confirm the
		// upload. The two columns come back joined by getSeparator(1).
		ServerConnection server = new ServerConnection(app);
		server.login((byte) 1);
		assertEquals("2" + AppUtils.getSeparator(1) + "2", server.queryToText("select MODIFIER,CREATOR from main where FullName='Ann Lee'"));
		main.PopupMenu(null);
		assertEquals(main.getString(R.string.sync), main.menu.findItem(R.id.action_sync).getTitle().toString());
		// a wrong password: the server refuses the user, nothing is sent and the sync is told failed
		app.getSharedPreferences("server", 0).edit().putString("pwd2", utils.encrypt(utils.getKey(), "wrong")).commit();
		new SqliteContactStore(app).saveRecord(new String[]{"FullName"}, new String[]{"'Bob Ray'"}, null);
		main.menu.performIdentifierAction(R.id.action_sync, 0);
		await(() -> main.getString(R.string.neterror).equals(ShadowToast.getTextOfLatestToast()));
		// Empty text means no row matched, so the second contact never reached the server.
		assertEquals("", server.queryToText("select FullName from main where FullName='Bob Ray'"));
		main.menu.performIdentifierAction(R.id.action_options, 0);
		assertEquals(OptionsActivity.class.getName(), started(main).getComponent().getClassName());
		own.close();
	}

	@Test
	public void versionIsCheckedOnceADayAndANewerOneOffered() throws Exception {
		HttpServer update = UpdateServer.start(0, 2, "1.1", "Faster sync");
		// The test application sets LastCheckVersion to today. Removing it lets the check run on
		// this start.
		app.getSharedPreferences("settings", 0).edit().remove("LastCheckVersion").putString("updateurl", "http://127.0.0.1:" + update.getAddress().getPort() + "/version.json").commit();
		Robolectric.buildActivity(MainActivity.class).setup();
		// The check finishes off the main thread, so the test waits for the dialog. Its message is
		// the text the stub served.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Faster sync", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A second start on the same day must not check again. After a short pause its
		// versionChecker is still null.
		Thread.sleep(300);
		assertNull(again.versionChecker);
		update.stop(0);
	}
}
