/*
 * Searches contacts, calendar events, tasks and notes for one keyword and lists the hits, each a
 * map with icon, subject, time_loc and an id carrying a two-character type prefix such as c_ or
 * t_. A search starts from the label click or from a search intent in onNewIntent, which also
 * records the query with the recent-suggestions provider. Tapping a row passes its id to openItem,
 * which either opens the matching detail screen or, in select mode, returns the bare id to the
 * caller and finishes.
 */
package com.telsanor.winpim;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.AppUtils;
import unnamed.CalendarStore;
import unnamed.EventListAdapter;
import unnamed.NoteDatabase;
import unnamed.SqliteContactStore;
import unnamed.TaskDatabase;

public class SearchResultActivity extends BaseActivity implements
		OnClickListener {
	public CalendarStore calendarHelper;
	public TaskDatabase taskHelper;
	public SqliteContactStore dbHelper;
	public NoteDatabase noteHelper;

	public EditText searchInput;
	public TextView saveLabel;
	public ListView listView;
	public String rowSeparator, columnSeparator;


	public List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
	public AppUtils utils = new AppUtils();
	public boolean selectMode = false;

	public void ReturnPage(View v)
	{
		finish();
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);

		setContentView(R.layout.searchresult);
		// Portrait is forced only when the device has no hardware keyboard.
		if (getResources().getConfiguration().keyboard == Configuration.KEYBOARD_NOKEYS)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		calendarHelper = new CalendarStore(this);
		taskHelper = new TaskDatabase(this);
		dbHelper = new SqliteContactStore(this);
		noteHelper = new NoteDatabase(this);

		calendarHelper.createTable();
		taskHelper.createTable();
		noteHelper.createTable();

		searchInput = (EditText) findViewById(R.id.txtSearch);
		saveLabel=(TextView)findViewById(R.id.lblSave);

		listView = (ListView) findViewById(R.id.listView1);
		rowSeparator = AppUtils.getSeparator(0);
		columnSeparator = AppUtils.getSeparator(1);

		Bundle bundle = getIntent().getExtras();
		// Only the presence of the selectmode key matters; its value is never read.
		if (bundle != null && bundle.containsKey("selectmode"))
			selectMode = true;

		// 结果列表单击事件
		listView.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> a, View v, int idx, long id) {

				// idx indexes results directly, which works because results is the very list
				// handed to the adapter in loadResults.
				openItem("id", results.get(idx).get("id").toString());
			}

		});

		saveLabel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadResults(searchInput.getText()+"");
			}
		});

	}

	@Override
	public void onClick(View v) {
		onSearchRequested();
	}

	@Override
	public void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
		String query = newIntent.getStringExtra("query");

		SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
				SearchSuggestionSampleProvider.AUTHORITY,
				SearchSuggestionSampleProvider.MODE);
		// The query is saved to recent suggestions for any new intent, but only a search action
		// fills the box and runs the search.
		suggestions.saveRecentQuery(query, null);

		if (Intent.ACTION_SEARCH.equals(newIntent.getAction())) {
			searchInput.setText(query);
			loadResults(query);
		}
	}

	public boolean onSearchRequested() {
		startSearch(searchInput.getText().toString(), false, null, false);
		return true;
	}

	public final void openItem(String key,String id)
	{
		// An empty id is ignored only when the key is id; the substring(2) calls below assume at
		// least two characters.
		if (key.equals("id")&&id.length()==0) return;

		if (selectMode)
		{
			Intent resultIntent = new Intent();

			// Select mode loads contacts only, so the id returned here is always a contact id with
			// its c_ prefix removed.
			resultIntent.putExtra(key, id.substring(2));
			setResult(RESULT_OK, resultIntent);
			finish();
		}
		else
		{
			Intent i=null;
			// The prefix picks the screen, so t_15 opens TaskActivity with id 15; c_ and any
			// unknown prefix fall through to the contact screen, and the search text goes along as
			// find.
			if (id.indexOf("t_")==0)	//任务记录
				i=new Intent(this,TaskActivity.class);
			else
			if (id.indexOf("a_")==0)	//日程记录
				i=new Intent(this,EventActivity.class);
			else
			if (id.indexOf("n_")==0)	//笔记记录
				i=new Intent(this,NoteReadActivity.class);
			else
				i=new Intent(this,ContactReadActivity.class);
			Bundle bundle=new Bundle();
			bundle.putString(key,id.substring(2));
			bundle.putString("find", searchInput.getText().toString());
			i.putExtras(bundle);
			startActivity(i);
		}

	}

	public final void loadResults(String keyword)
	{
		results.clear();
		//联系人
		String parentIds=utils.getParentIds(dbHelper, 0, false);
		String sql="select * from main where DeletedTime='' and Type<>9 and Parent in ("+parentIds+") and "+
				utils.buildSearchClause(keyword,1,dbHelper);
		String text=dbHelper.queryToText(sql);
		if (text.length() > 0) {
			// The -1 limit keeps trailing empty fields so fixed positions such as 39 and 22 stay
			// in range; an empty result text skips this block, since splitting it would yield one
			// empty row.
			String[] rows = text.split(rowSeparator,-1);

			for (int i = 0; i < rows.length;  i++) {
				String[] cols =rows[i].split(columnSeparator,-1);
				Map<String, Object> m = new HashMap<String, Object>();
				m.put("icon", R.drawable.contacts_normal);
				m.put("subject", cols[39]);
				m.put("time_loc", cols[22]);
				m.put("id", "c_"+cols[0]);
				m.put("repeat", 0);
				results.add(m);
			}
		}

		// Event, task and note stores append straight into results after the contacts, and are
		// skipped in select mode.
		if (!selectMode) {
			//日历记录

			calendarHelper.fillEventList(results, utils.buildSearchClause(keyword, 2, null));

			//任务记录
			sql = utils.buildSearchClause(keyword, 3, null);
			sql += " and Parent in (" + utils.getParentIds(taskHelper, 0, false) + ")";
			taskHelper.appendActiveTasks(results, sql);
			//笔记记录
			sql = utils.buildSearchClause(keyword, 4, null);
			sql += " and Parent in (" + utils.getParentIds(noteHelper, 0, false) + ")";
			noteHelper.fillNoteList(results, sql);
		}

		String[] from = new String[] { "icon", "subject", "time_loc", "id" };
		int[] to = new int[] { R.id.imgIcon, R.id.txtTitle, R.id.txtDesc };

		EventListAdapter adapter = new EventListAdapter(this, results,
				R.layout.list_item, from, to);
		listView.setAdapter(adapter);
		if (results.size()==0)
			Toast.makeText(getApplicationContext(), getString(R.string.not_found), Toast.LENGTH_SHORT).show();
	}
}
