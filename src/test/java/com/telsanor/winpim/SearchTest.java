/*
 * Robolectric tests of the search screen. contactId fills the contact, calendar, task and note
 * stores. search types a word into SearchResultActivity and clicks its save label. open clicks
 * every result row and records the screen started for it. Each test seeds data first, then
 * searches, then opens or selects rows. The order of the saves decides which ids the assertions
 * expect.
 */
package com.telsanor.winpim;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import unnamed.CalendarStore;
import unnamed.NoteDatabase;
import unnamed.SqliteContactStore;
import unnamed.TaskDatabase;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	final Context app = RuntimeEnvironment.getApplication();

	/** A contact, an event, a task and a note that name Ann, and a contact that does not. */
	String contactId() {
		SqliteContactStore contacts = new SqliteContactStore(app);
		// The non-matching contact is saved first, so the matching contact is not the first row of
		// its store.
		contacts.saveRecord(new String[]{"FullName"}, new String[]{"'Bob Ray'"}, null);
		CalendarStore calendar = new CalendarStore(app);
		calendar.createTable();
		// Values are SQL literals with their quotes inside the string, and they pair with the
		// column names by position.
		calendar.saveRecord(new String[]{"Start", "End", "Subject"}, new String[]{"'2024-05-02 09:00'", "'2024-05-02 10:00'", "'Lunch with Ann'"}, null);
		TaskDatabase tasks = new TaskDatabase(app);
		tasks.createTable();
		tasks.saveRecord(new String[]{"Subject"}, new String[]{"'Call Ann'"}, null);
		NoteDatabase notes = new NoteDatabase(app);
		notes.createTable();
		notes.saveRecord(new String[]{"Subject", "BodyText"}, new String[]{"'Gifts'", "'A book for Ann'"}, null);
		// The id of the matching contact is returned, because the tests expect the contact row to
		// open it or to hand it back.
		return contacts.saveRecord(new String[]{"FullName", "CompanyName"}, new String[]{"'Ann Lee'", "'Acme'"}, null);
	}

	SearchResultActivity search(Intent intent, String word) {
		// The activity goes through its whole lifecycle before the word is typed. The click on
		// saveLabel is what runs the search, and the caller then reads the list and adapter.
		SearchResultActivity activity = Robolectric.buildActivity(SearchResultActivity.class, intent).setup().get();
		activity.searchInput.setText(word);
		activity.saveLabel.performClick();
		return activity;
	}

	/** The started screen and id of each result, clicked in turn. */
	List<String> open(SearchResultActivity activity) {
		List<String> opened = new ArrayList<>();
		for (int i = 0; i < activity.listView.getAdapter().getCount(); i++) {
			// The click passes a null view and uses the position as the id. Each click should
			// start one activity, and getNextStartedActivity pops it, so every pass of the loop
			// reads its own start.
			activity.listView.performItemClick(null, i, i);
			Intent intent = shadowOf(activity).getNextStartedActivity();
			// Each entry is the short class name, then the id extra, then the find extra, for
			// example ".EventActivity 1 ann".
			opened.add(intent.getComponent().getShortClassName() + " " + intent.getStringExtra("id") + " " + intent.getStringExtra("find"));
		}
		return opened;
	}

	@Test
	public void aWordFindsContactsEventsTasksAndNotesAndEachOpensItsScreen() {
		String id = contactId();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Search(null) on the main screen starts the search screen. Its intent is taken from the
		// shadow, so the hand-off from main is checked as well.
		main.Search(null);
		SearchResultActivity activity = search(shadowOf(main).getNextStartedActivity(), "ann");
		// Result rows are maps that hold their display text under "subject". The matching contact
		// comes first.
		assertEquals("Ann Lee", activity.results.get(0).get("subject"));
		// The expected order is contact, event, task, note. The typed word goes to each screen in
		// the "find" extra, in the case it was typed.
		assertEquals("[.ContactReadActivity " + id + " ann, .EventActivity 1 ann, .TaskActivity 1 ann, .NoteReadActivity 1 ann]", open(activity).toString());

		// A second search on the same activity must replace the list. The zero count shows that
		// the four earlier rows are gone, and a toast reports that nothing was found.
		activity.searchInput.setText("zebra");
		activity.saveLabel.performClick();
		assertEquals(0, activity.listView.getAdapter().getCount());
		assertEquals(activity.getString(R.string.not_found), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void selectModeReturnsTheContactId() {
		String id = contactId();
		// In select mode the same word lists only the contact. Clicking it finishes with RESULT_OK
		// and the contact's id rather than opening a screen.
		SearchResultActivity activity = search(new Intent().putExtra("selectmode", "1"), "ann");
		assertEquals(1, activity.listView.getAdapter().getCount());
		activity.listView.performItemClick(null, 0, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(id, shadowOf(activity).getResultIntent().getStringExtra("id"));
	}

	/** Keeps the word the system search dialog would start with (Robolectric shows no such dialog). */
	public static class DialogOpener extends SearchResultActivity {
		/**
		 * This stays null until startSearch runs, and the test reads it after onSearchRequested.
		 */
		String initialQuery;

		@Override
		public void startSearch(String query, boolean selectQuery, Bundle appData, boolean global) {
			// The query is only recorded here, and no search UI is started.
			initialQuery = query;
		}
	}

	@Test
	public void searchDialogStartsWithTheTypedWordSearchesAndKeepsRecentWords() throws Exception {
		contactId();
		DialogOpener activity = Robolectric.buildActivity(DialogOpener.class).setup().get();
		activity.searchInput.setText("Ann");
		// onSearchRequested should hand the text already typed to the dialog as its starting
		// query.
		activity.onSearchRequested();
		assertEquals("Ann", activity.initialQuery);

		// An ACTION_SEARCH intent carrying SearchManager.QUERY, as the dialog sends it, replaces
		// the input text and runs the search at once.
		activity.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Lunch"));
		assertEquals("Lunch", activity.searchInput.getText().toString());
		assertEquals("Lunch with Ann", activity.results.get(0).get("subject"));
		Uri suggestions = Uri.parse("content://" + SearchSuggestionSampleProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
		ShellTest.await(() -> {
			// The selection " ?" with the argument "Lu" asks the recent-suggestions provider for
			// queries matching that prefix. The query reaches the provider after the search has
			// run, so the check is retried through ShellTest.await.
			try (Cursor c = app.getContentResolver().query(suggestions, null, " ?", new String[]{"Lu"}, null)) {
				return c.moveToFirst() && "Lunch".equals(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
			}
		});
	}
}
