/*
 * Shows the live contacts of one group as a list sorted by name, with Chinese characters sorted by
 * their pinyin, and a side bar that jumps to the first name under a letter. onCreateView builds
 * the store and wires the views, then refresh reads every contact, keeps those whose Parent is in
 * the chosen group set, sorts them and replaces the adapter. Tapping the info label opens Groups
 * to pick a group (request 2), and tapping a row opens the contact (request 1). Any OK result
 * refreshes the list.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.telsanor.winpim.ContactActivity;
import com.telsanor.winpim.ContactReadActivity;
import com.telsanor.winpim.Groups;
import com.telsanor.winpim.R;
import com.telsanor.winpim.SideBar;

import net.sourceforge.pinyin4j.PinyinHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The contacts of the group chosen in Groups, sorted by name (pinyin for Chinese), with the A-Z side bar. */
public class ContactsFragment extends Fragment {
    /**
     * Created in onCreateView; refresh needs it, listView and infoLabel, so it can run only after
     * the view exists.
     */
    public SqliteContactStore database;
    public AppUtils utils = new AppUtils();
    /** The Groups row id: 0 all contacts, -1 no group, else a group with its subgroups. */
    public String parentId = "0";
    public String groupName;
    public TextView infoLabel;
    public ListView listView;
    public List<Map<String, Object>> rows = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contacts, container, false);
        database = new SqliteContactStore(getActivity());
        database.createTable();
        if (groupName == null) groupName = getString(R.string.allcontacts);
        // The label lives in the hosting activity's layout, not in this fragment's view.
        infoLabel = (TextView) getActivity().findViewById(R.id.lblInfo);
        infoLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(getActivity(), Groups.class).putExtra("parent", parentId), 2);
            }
        });
        listView = (ListView) view.findViewById(R.id.lvContacts);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                startActivityForResult(new Intent(getActivity(), ContactReadActivity.class)
                        .putExtra("id", (String) rows.get(position).get("id")).putExtra("parent", parentId), 1);
            }
        });
        SideBar sideBar = (SideBar) view.findViewById(R.id.sideBar);
        sideBar.setTextView((TextView) view.findViewById(R.id.lblLetter));
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String letter) {
                // Jumps to the first row with that letter; a letter with no contacts leaves the
                // list where it is.
                for (int i = 0; i < rows.size(); i++) {
                    if (rows.get(i).get("letter").equals(letter)) {
                        listView.setSelection(i);
                        break;
                    }
                }
            }
        });
        refresh();
        return view;
    }

    public void refresh() {
        // Contacts without a group have Parent 0.
        Set<String> parents = new HashSet<>(Arrays.asList(("-1".equals(parentId) ? "0" : utils.getParentIds(database, utils.toInt(parentId), true)).split(",")));
        // Only rows with an empty DeletedTime are listed, and Type 9 is left out.
        String result = database.queryToText("select ROWID,FullName,CompanyName,Parent from main where DeletedTime='' and Type<>9");
        rows.clear();
        // An empty result gives no rows; the -1 limit keeps empty trailing fields, so fields[3]
        // exists even when Parent is empty.
        for (String row : result.length() == 0 ? new String[0] : result.split(AppUtils.getSeparator(0), -1)) {
            String[] fields = row.split(AppUtils.getSeparator(1), -1);
            if (!parents.contains(fields[3])) continue;
            // A contact without FullName is titled by its company, and its subtitle then stays
            // empty so the company is not shown twice.
            String name = fields[1].length() > 0 ? fields[1] : fields[2];
            String key = sortKey(name);
            Map<String, Object> item = new HashMap<>();
            item.put("icon", R.drawable.contacts_normal);
            item.put("subject", name);
            item.put("time_loc", fields[1].length() > 0 ? fields[2] : "");
            item.put("id", fields[0]);
            // key is already upper case, so a name starting with a Chinese character files under
            // its pinyin initial, and one starting with a digit or symbol under #.
            item.put("letter", key.length() > 0 && key.charAt(0) >= 'A' && key.charAt(0) <= 'Z' ? key.substring(0, 1) : "#");
            // Names under "#" come after Z, as on the side bar.
            item.put("key", (item.get("letter").equals("#") ? "~" : "") + key);
            rows.add(item);
        }
        // Plain String order, not locale order, so keys sort by character code.
        Collections.sort(rows, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                return ((String) a.get("key")).compareTo((String) b.get("key"));
            }
        });
        listView.setAdapter(new EventListAdapter(getActivity(), rows, R.layout.list_item, new String[]{"icon", "subject", "time_loc"},
                new int[]{R.id.imgIcon, R.id.txtTitle, R.id.txtDesc}));
        // The count is the number of rows left after filtering; groupName goes into the HTML as it
        // is.
        infoLabel.setText(Html.fromHtml(groupName + "<font color='gray'><small> (" + rows.size() + ")</small></font>"));
    }

    /** The name in upper case with each Chinese character as its pinyin. */
    public static String sortKey(String name) {
        // PinyinHelper gives null for characters that are not Chinese, which are kept as they are;
        // a character with several readings uses the first, tone number included.
        StringBuilder key = new StringBuilder();
        for (char c : name.toCharArray()) {
            String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(c);
            key.append(pinyin != null && pinyin.length > 0 ? pinyin[0] : String.valueOf(c));
        }
        return key.toString().toUpperCase();
    }

    /** A new contact in the current group, unless a parent is given. */
    public void newContact(String parent) {
        // With parentId -1 or 0 the contact gets Parent 0; with 7 it goes into group 7.
        startActivityForResult(new Intent(getActivity(), ContactActivity.class)
                .putExtra("parent", parent != null ? parent : utils.toInt(parentId) > 0 ? parentId : "0"), 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both request codes end in refresh, so changes made in the opened screen show at once.
        if (resultCode != Activity.RESULT_OK) return;
        Bundle extras = data == null ? null : data.getExtras();
        // Groups returns the picked "parent" (an int 0 after the open group was deleted) and its "name".
        if (requestCode == 2 && extras != null) {
            // get and string concatenation accept the value whether it is a String or an int.
            if (extras.containsKey("parent")) parentId = "" + extras.get("parent");
            if (extras.containsKey("name")) groupName = extras.getString("name");
        }
        refresh();
    }
}
