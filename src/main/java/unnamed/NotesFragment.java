/*
 * Shows the notes of the current selection and keeps that selection in shared preferences.
 * onCreateView wires the header label to Groups (request 2) and list taps to NoteReadActivity
 * (request 1), then calls refresh. refresh builds the query from whichever of diary, tag or parent
 * is set, fills rows, and sets the adapter and the header count. onActivityResult stores a new
 * selection from Groups and refreshes after every accepted result, including those from note
 * screens started by newNote.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.telsanor.winpim.Groups;
import com.telsanor.winpim.NoteActivity;
import com.telsanor.winpim.NoteReadActivity;
import com.telsanor.winpim.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The notes of the group, tag or diary day chosen in Groups. The choice is kept in prefs "note":
 * one of "parent" (Groups row id: 0 all, -1 no group), "tag" ("" any tag) or "diary" ("" any day,
 * "Y_yyyy" a year, "<years since 1900>_MM" a month), and its "name".
 */
public class NotesFragment extends Fragment {
    /**
     * Created in onCreateView; refresh queries Main through its database field.
     */
    public NoteDatabase database;
    public AppUtils utils = new AppUtils();
    public TextView infoLabel;
    public ListView listView;
    /**
     * Rebuilt by each refresh; item clicks read a row's id by list position, so rows must stay in
     * step with the adapter.
     */
    public List<Map<String, Object>> rows = new ArrayList<>();

    public SharedPreferences prefs() {
        return getActivity().getSharedPreferences("note", Activity.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notes, container, false);
        database = new NoteDatabase(getActivity());
        // The label lives in the hosting activity's layout, not in this fragment's view.
        infoLabel = (TextView) getActivity().findViewById(R.id.lblInfo);
        infoLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 2 tells onActivityResult to read the chosen group, tag or diary
                // day.
                startActivityForResult(new Intent(getActivity(), Groups.class)
                        .putExtra("isnote", "1").putExtra("parent", prefs().getString("parent", "0")), 2);
            }
        });
        listView = (ListView) view.findViewById(R.id.lvNotes);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                startActivityForResult(new Intent(getActivity(), NoteReadActivity.class)
                        .putExtra("id", (String) rows.get(position).get("id")).putExtra("parent", prefs().getString("parent", "0")), 1);
            }
        });
        refresh();
        return view;
    }

    public void refresh() {
        SharedPreferences prefs = prefs();
        // Only one of diary, tag and parent is expected; diary wins over tag, and tag wins over
        // parent.
        String tag = prefs.getString("tag", null), diary = prefs.getString("diary", null), where, order;
        String[] args;
        if (diary != null) {
            String[] parts = diary.split("_");
            where = "Date like ?";
            // "" gives "_%" (any non-empty Date); Y_ plus a year gives that year followed by "-%";
            // n_MM gives (1900 + n)-MM-%.
            args = new String[]{diary.length() == 0 ? "_%" : diary.startsWith("Y_") ? parts[1] + "-%" : (1900 + utils.toInt(parts[0])) + "-" + parts[1] + "-%"};
        } else if (tag != null) {
            where = "Tag like ?";
            // Tags must be stored enclosed in commas; "" matches any Tag containing a comma.
            args = new String[]{tag.length() == 0 ? "%,%" : "%," + tag + ",%"};
        } else {
            // Notes without a group have Parent 0; diary notes stay out of the groups when Groups leaves them out of its counts.
            String parent = prefs.getString("parent", "0");
            // For -1 only Parent 0 is listed; otherwise getParentIds supplies the ids.
            String ids = "-1".equals(parent) ? "0" : utils.getParentIds(database, utils.toInt(parent), true);
            where = "Parent in (" + ids.replaceAll("[^,]+", "?") + ")" + (database.isDiaryHidden() ? " and Date=''" : "");
            args = ids.split(",");
        }
        // "sort": 0 the title shown (the subject, else the body text) ignoring case, 1 created, 2
        // modified; diary days by date while "sort_diary" is set.
        String title = "case when trim(ifnull(Subject,''))<>'' then Subject else ltrim(ifnull(BodyText,''), char(32,9,10,13)) end collate nocase";
        // "sort" must be 0, 1 or 2; any other value throws.
        order = diary != null && prefs.getBoolean("sort_diary", true) ? "Date desc" : new String[]{title, "CREATETIME desc", "MODIFYTIME desc"}[prefs.getInt("sort", 2)];
        // time_loc holds the fields NoteListAdapter reads: 0 subject, 2 modified, 3 body, 4 diary date, 5 tags, 6 created.
        Cursor cursor = database.database.rawQuery("select ROWID,ifnull(Subject,''),'',ifnull(MODIFYTIME,''),ifnull(BodyText,''),Date,Tag,ifnull(CREATETIME,'')"
                + " from main where DeletedTime='' and Type<>9 and " + where + " order by " + order, args);
        // Cleared first, so a refresh never keeps rows from an earlier selection.
        rows.clear();
        while (cursor.moveToNext()) {
            String[] fields = new String[7];
            for (int i = 0; i < 7; i++) fields[i] = cursor.getString(i + 1);
            Map<String, Object> row = new HashMap<>();
            row.put("id", cursor.getString(0));
            row.put("time_loc", utils.join(fields, AppUtils.getSeparator(1)));
            rows.add(row);
        }
        cursor.close();
        listView.setAdapter(new CalendarAdapter.NoteListAdapter(getActivity(), rows, android.R.layout.simple_list_item_2, new String[]{}, new int[]{}, false));
        // The header shows the selection's name, defaulting to the all-notes string, followed by
        // the row count in small gray text.
        infoLabel.setText(Html.fromHtml(prefs.getString("name", getString(R.string.allnotes)) + "<font color='gray'><small> (" + rows.size() + ")</small></font>"));
    }

    /** A new note in the current group (0 while a tag or diary day is shown). */
    public void newNote() {
        String parent = prefs().getString("parent", "0");
        // Parent 0 or -1 gives the new note Parent 0, i.e. no group.
        startActivityForResult(new Intent(getActivity(), NoteActivity.class).putExtra("parent", utils.toInt(parent) > 0 ? parent : "0"), 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled screen changes nothing and skips the refresh.
        if (resultCode != Activity.RESULT_OK) return;
        Bundle extras = data == null ? null : data.getExtras();
        if (requestCode == 2 && extras != null) {
            // If several extras come back, tag wins over diary, and diary wins over parent.
            String key = extras.containsKey("tag") ? "tag" : extras.containsKey("diary") ? "diary" : extras.containsKey("parent") ? "parent" : null;
            // The "" + prefix turns a number extra into text as well.
            String value = key == null ? null : "" + extras.get(key), name = extras.getString("name");
            SharedPreferences.Editor editor = prefs().edit();
            // The other two keys are removed so that refresh sees only the new one.
            if (key != null) editor.remove("parent").remove("tag").remove("diary").putString(key, value);
            if ("tag".equals(key)) name = value.length() > 0 ? value : getString(R.string.tags);
            // Diary names: "" gives the diary title, Y_ plus a year gives the year, and anything
            // else gives the month formatted from year 1900 + n and month MM.
            if ("diary".equals(key)) name = value.length() == 0 ? getString(R.string.diary) : value.startsWith("Y_") ? value.substring(2)
                    : utils.formatMonth(utils.toDate(1900 + utils.toInt(value.split("_")[0]), utils.toInt(value.split("_")[1]), 1));
            // For a parent choice, the name that Groups sent is used as it is.
            if (name != null) editor.putString("name", name);
            editor.apply();
        }
        // Also runs for request 1, so edits made in note screens show up in the list.
        refresh();
    }
}
