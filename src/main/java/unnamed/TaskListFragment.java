/*
 * Shows database tasks as a collapsible tree in a ListView, with a filter that switches between
 * all tasks and tasks not done. loadTasks reads the rows and turns each into a TaskItem. It sorts
 * them by a day-based key and links each child to its parent when that parent was loaded;
 * top-level rows become the visible list, and the full list is kept beside it so subtrees can be
 * expanded later. TaskAdapter holds the same two list objects the fragment built, so reloadTasks
 * must hand it the new lists after each load. Row taps, long-click menu choices and checkbox or
 * icon taps end in openTask, database writes or onCheckChanged, and an edit in TaskActivity comes
 * back through onActivityResult as a reload.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.telsanor.winpim.MyApplication;
import com.telsanor.winpim.R;
import com.telsanor.winpim.TaskActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskListFragment extends Fragment implements CheckListener{

    /**
     * Opened and given its table in onCreateView; every query below assumes that step ran first.
     */
    public TaskDatabase database;
    public Context context;
    /**
     * Top-level items of the last load; the adapter uses this same list object as its visible
     * rows, so inserts here appear on screen after notifyDataSetChanged.
     */
    public ArrayList<TaskItem> rootItems;
    /**
     * Every loaded item in sorted order, including children whose parent is collapsed; expanding
     * copies rows from here into the visible list.
     */
    public ArrayList<TaskItem> allItems;
    /**
     * The record separator splits queryToText output into rows and the field separator splits each
     * row into columns.
     */
    public String recordSeparator;
    public String fieldSeparator;
    /**
     * Popup anchored to the info label that switches between the two filters.
     */
    public PopupMenu filterMenu;
    /**
     * Row highlighted by the adapter and read by the context menu; -1 matches no position, so
     * nothing is highlighted.
     */
    public int selectedPosition=-1;
    public AppUtils utils = new AppUtils();
    public TextView infoLabel;
    /**
     * Holds the label text and also stands for the filter: equal to the all-tasks string means no
     * filter, which reloadTasks and savePreferences test by comparing against that string.
     */
    public String filterTitle = "";
    /**
     * Number of rows in the last load, shown in brackets in the label and lowered by one on each
     * delete.
     */
    public int taskCount = 0;
    public ListView listView;
    public Menu menu;
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

        // Views are inflated through a themed wrapper so the list uses the app's base theme
        // whatever the hosting activity's theme is.
        context = new ContextThemeWrapper(getActivity(), R.style.AppBaseTheme);
        final LayoutInflater inflate = inflater.cloneInContext(context);
        View view = inflate.inflate(R.layout.fragment_listview, container, false);
        recordSeparator=AppUtils.getSeparator(0);
        fieldSeparator=AppUtils.getSeparator(1);
        database = new TaskDatabase(context);
        database.createTable();
        // Preference "all" defaults to true, so a first run shows all tasks.
        SharedPreferences prefs = context.getSharedPreferences("tasks",Context.MODE_PRIVATE);
        // The label is looked up in the activity's layout, not in this fragment's view.
        infoLabel = (TextView)getActivity().findViewById(R.id.lblInfo);
        filterTitle = prefs.getBoolean("all",true)?getString(R.string.alltasks):getString(R.string.notdone);
        // Must run before the adapter is built, because the adapter keeps references to the lists
        // loadTasks creates.
        loadTasks(prefs.getBoolean("all",true));

        listView = (ListView) view.findViewById(R.id.listview);
        final TaskAdapter adapter = new TaskAdapter(context, rootItems, allItems, inflate, this);

        TaskItemClickListener listener = new TaskItemClickListener(adapter);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(listener);
        listView.setOnItemLongClickListener(
                new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(android.widget.AdapterView<?> adapterView,View view,int i,long l)
                    {
                        // Storing the position and redrawing lets getView highlight the row and
                        // tells onContextItemSelected which item the menu acts on.
                        selectedPosition= i;
                        ((TaskAdapter)listView.getAdapter()).notifyDataSetChanged();
                        listView.showContextMenu();
                        return true;}
                });

        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Touches on the indent and icon area are cancelled before the list handles them,
                // so a tap there goes to the expand icon and does not open the task. The limit
                // grows with depth: 64 plus 60 per indent level plus 30, so an item at indent 2
                // ignores touches left of x = 214.
                if(motionEvent.getAction()==MotionEvent.ACTION_DOWN)
                {
                    ListView list = (ListView) view;
                    int index = list.pointToPosition((int) motionEvent.getX(), (int) motionEvent.getY());
                    if (index != ListView.INVALID_POSITION) {
                        TaskItem item = (TaskItem)listView.getAdapter().getItem(index);
                        // The 60 per level matches the adapter's indentWidth padding.
                        int maxIndentWidth = 64+(item.getIndent()*60)+30;
                        if (motionEvent.getX() < maxIndentWidth)
                            motionEvent.setAction(MotionEvent.ACTION_CANCEL);
                    }
                }
                // Returning false lets the list still receive the event, now as a cancel when it
                // fell in the indent area.
                return false;
            }
        });
        registerContextMenu();
        filterMenu = new PopupMenu(context,infoLabel);
        menu = filterMenu.getMenu();
        // Item ids 1 and 2 are the values the click handler below switches on.
        menu.add(0, 1, 0, getString(R.string.alltasks));
        menu.add(0, 2, 1,getString(R.string.notdone));
        filterMenu.setOnMenuItemClickListener(
                new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        switch (menuItem.getItemId()) {
                            case 1:
                                filterTitle = getString(R.string.alltasks);
                                // Reloads first so the label and list show the new filter, then
                                // stores the choice for the next start.
                                reloadTasks();
                                savePreferencesOf(TaskListFragment.this);
                                return false;
                            case 2:
                                filterTitle = getString(R.string.notdone);
                                reloadTasks();
                                savePreferencesOf(TaskListFragment.this);
                                return false;
                        }
                        return false;
                    }
                });
        infoLabel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {filterMenu.show();}});
        return view;
    }

    public static void savePreferencesOf(TaskListFragment fragment) {fragment.savePreferences();}
    /**
     * Stores only whether the all-tasks filter is active, derived from filterTitle; apply writes
     * in the background.
     */
    public final void savePreferences() {
        SharedPreferences prefs =
                MyApplication.getContext().getSharedPreferences(
                        "tasks", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("all",filterTitle.equals(getString(R.string.alltasks)));
        editor.apply();
    }

    public final void registerContextMenu(){
        listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // Item ids 0 to 3 map to open, delete, new child and new sibling in
                // onContextItemSelected.
                menu.add(0, 0, 0, getString(R.string.open));
                menu.add(0,1,0,getString(R.string.delete));
                menu.add(0,2,0,getString(R.string.newsubitem));
                menu.add(0,3,0,getString(R.string.newsamelevelitem));
            }
        });
    }
    /**
     * Either key may be null to leave that extra out; TaskActivity is started for a result so
     * onActivityResult can reload the list after an edit.
     */
    public void openTask(String key1, String value1, String key2, String value2) {
        Intent intent = new Intent(getActivity(),TaskActivity.class);
        Bundle b = new Bundle();
        if(key1!=null)
            b.putString(key1,value1);
        if(key2!=null)
            b.putString(key2,value2);
        intent.putExtras(b);
        startActivityForResult(intent,1);
    }
    public void reloadTasks(){
        boolean all = filterTitle.equals(getString(R.string.alltasks));
        // loadTasks builds new list objects, so the adapter must be pointed at them or it would
        // keep drawing the old lists.
        loadTasks(all);
        TaskAdapter adapter = (TaskAdapter)listView.getAdapter();
        TaskAdapter.setAllItems(adapter, allItems);
        TaskAdapter.setVisibleItems(adapter, rootItems);
        adapter.notifyDataSetChanged();
    }
    /**
     * Builds rootItems and allItems from scratch. Rows with a non-empty deletedtime are skipped.
     * When all is false, rows with status 2 or complete 100 are left out too. Each item's info
     * line and sort key depend on whether it is done, and the "sort" preference picks the date
     * column behind the key.
     */
    public final void loadTasks(boolean all) {
        rootItems = new ArrayList<>();
        allItems = new ArrayList<>();
        HashMap<String,TaskItem> itemMap = new HashMap<>();
        // The query is restricted to parents listed by utils.getParentIds.
        String parentIds = utils.getParentIds(database,0,false);

        String result = database.queryToText("select * from main where deletedtime=''" + (all?"":" and (status<>2 and complete<100)") + " and Parent in (" + parentIds + ")");
        // A null result leaves both new lists empty and the label untouched; an empty string means
        // no matching rows, so the count drops to zero.
        if(result==null) return;
        if(result.length()==0){
            taskCount = 0;
            updateInfoLabel();
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("tasks",Context.MODE_PRIVATE);
        int sort = prefs.getInt("sort", 0);

        // The limit of -1 keeps trailing empty strings, so empty last columns still get an index.
        String[] taskList = result.split(recordSeparator, -1);
        taskCount = taskList.length;
        updateInfoLabel();
        Date today = new Date(System.currentTimeMillis());
        Date sortKey = null;
        for(int i=0;i<taskList.length;i++){
            String[] rowSet = taskList[i].split(fieldSeparator,-1);
            // Columns used here: 0 row id, 3 title, 21 parent id; indent starts at 0 and is set
            // later if the parent is loaded.
            TaskItem item = new TaskItem(rowSet[3],0,Integer.parseInt(rowSet[0]),
                    utils.toInt(rowSet[21]),false,false);
            // A row counts as done when column 9 is "2" or column 10 is "100", the same pair the
            // not-done filter tests.
            boolean done = (rowSet[9].equals("2") || (rowSet[10].equals("100")));
            int status = utils.toInt(rowSet[11]);
            Date startDate = utils.parseDate(rowSet[2]);
            // A start date before today overrides the stored status with 2, which getView draws in
            // red.
            if(startDate!=null && startDate.before(today))
                status = 2;
            // The "sort" preference picks the date: 0 start date falling back to column 1, 2
            // column 1, 3 start date, 4 column 25, 5 column 24; 1 sorts by status instead.
            switch(sort){
                case 1: sortKey = sort==1?null:startDate; break;
                case 2: sortKey = utils.parseDate(rowSet[1]); break;
                case 3: sortKey = startDate; break;
                case 4: sortKey = utils.parseDate(rowSet[25]); break;
                case 5: sortKey = utils.parseDate(rowSet[24]); break;
                case 0: sortKey = startDate; if(sortKey==null) sortKey=utils.parseDate(rowSet[1]);
            }
            // Sort 1 uses the negated status, so higher status comes first. The others use the day
            // count between the chosen date and today. Rows without a date get -9999 and sort
            // ahead of every dated row, since the comparator sorts ascending.
            int diff = sort==1?(0-status):sortKey!=null?utils.daysBetween(sortKey,today):-9999;
            item.setSortKey(diff);
            item.setDone(done);
            item.setStatus(status);
            item.setFlagged(utils.toInt(rowSet[15])>0);
            if(done){
                Date completion = utils.parseDate(rowSet[12]);
                if(completion!=null) {
                    // For example, a dayCount of 3 replaces the "|1" placeholder in the donelast
                    // string with "3"; 0 gives the done-today string instead.
                    int dayCount=utils.daysBetween(today,completion);
                    String info = dayCount==0?getString(R.string.donetoday):getString(R.string.donelast).replace("|1",dayCount+"");
                    item.setInfo(info);
                    // With the default sort, done items are keyed by completion date in place of
                    // the start date.
                    if(sort==0)
                        item.setSortKey(utils.daysBetween(today,completion));
                }
            }else{
                item.setInfo(database.getStartDescription(rowSet[1], rowSet[2]));
            }
            // Keyed by the row id string, so a repeated id keeps only the last row.
            itemMap.put(rowSet[0],item);
        }
        // HashMap order is arbitrary; sorting the entries by sort key gives the order both lists
        // keep.
        List<Map.Entry<String,TaskItem>> list = new ArrayList<>(itemMap.entrySet());
        Collections.sort(list, new Comparator<Map.Entry<String,TaskItem>>() {
            @Override
            public int compare(Map.Entry<String,TaskItem> o1, Map.Entry<String,TaskItem> o2) {
            return ((o1).getValue().getSortKey()- (o2).getValue().getSortKey());
            }
        });
        for(Map.Entry<String,TaskItem> entry:list) {
            TaskItem item = entry.getValue();
            // Top-level rows and rows whose parent is not in this load keep indent 0 and become
            // roots in the next loop.
            if(TaskItem.getParentId(item)==0||!itemMap.containsKey(Integer.toString(TaskItem.getParentId(item)))) continue;
            TaskItem parent = itemMap.get(Integer.toString(TaskItem.getParentId(item)));
            // Marks the parent so its expand icon shows, and places the child one level deeper.
            parent.setHasChildren(true);
            item.setIndent(parent.getIndent()+1);
        }
        for(Map.Entry<String,TaskItem> entry:list){
            TaskItem item = entry.getValue();
            allItems.add(item);
            // Rows with parentId 0, or whose parent was not loaded, start visible. Loaded children
            // stay in allItems until their parent is expanded.
            if(TaskItem.getParentId(item)==0||!itemMap.containsKey(Integer.toString(TaskItem.getParentId(item))))
                rootItems.add(item);
        }
    }
    /**
     * For example, the all-tasks title with a count of 5 shows that title followed by a small gray
     * "(5)".
     */
    public final void updateInfoLabel() {
        String info = filterTitle+"<font color='gray'><small> ("+taskCount+")</small></font>";
        infoLabel.setText(Html.fromHtml(info));
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result that carries extras triggers a reload.
        if(resultCode == Activity.RESULT_OK){
            Bundle b=data.getExtras();
            if(b==null) return;
            reloadTasks();
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        TaskAdapter adapter = (TaskAdapter)listView.getAdapter();
        // selectedPosition was set by the long click that opened this menu.
        TaskItem selectedItem = (TaskItem)adapter.getItem(selectedPosition);
        int id = TaskItem.getId(selectedItem);
        switch (item.getItemId())
        {
            case 0://open
                openTask("id",Integer.toString(id),null,null);
                break;
            case 1://delete
                // The row is only marked deleted in the database. The parent is looked up before
                // removal so its expand icon can be refreshed once the child is gone.
                database.markDeleted(Integer.toString(id));
                TaskItem parent = adapter.findParent(selectedItem);
                // With deleteSelf true, the item and the rows shown beneath it leave both lists.
                adapter.removeSubtree(selectedItem,selectedPosition,true);
                if(parent!=null) adapter.updateHasChildren(parent);
                adapter.notifyDataSetChanged();
                taskCount--;
                updateInfoLabel();
                break;
            case 2: //new subitem
                openTask("parent",Integer.toString(id),null,null);
                break;
            case 3: //new samelevel item
                // New sibling: the new task gets the selected item's parent, or 0 when the item is
                // top level.
                parent = adapter.findParent(selectedItem);
                id = parent==null?0:parent.getId();
                openTask("parent",Integer.toString(id),null,null);
                break;
        }
        return super.onContextItemSelected(item);
    }
    /**
     * Action 1 comes from the adapter's checkbox, 2 from its expand icon, and 3 opens the task.
     * The highlight is cleared first.
     */
    @Override public void onCheckChanged(int actionID, CheckBox doneBox, int position)
    {
        TaskAdapter adapter = (TaskAdapter)listView.getAdapter();
        TaskItem selectedItem = (TaskItem)listView.getAdapter().getItem(position);
        int id = TaskItem.getId(selectedItem);
        selectedPosition = -1;
        switch (actionID){
            case 1: //toggle done
                Date today = new Date(System.currentTimeMillis());
                if (TaskItem.isDone(selectedItem)) { //Done to Not done
                    doneBox.setChecked(false);
                    selectedItem.setDone(false);
                    // Reverting to not done rebuilds the start-based info line from the row's
                    // Start and End, then clears the completion fields in the database.
                    String startEnd = database.queryToText("select Start,End from main where ROWID=" + id);
                    String[] dateList = {"", ""};
                    // A result of length 0 or 1 keeps both dates empty.
                    if (startEnd.length() > 1)
                        dateList = startEnd.split(fieldSeparator, -1);
                    selectedItem.setInfo(database.getStartDescription(dateList[0],dateList[1]));
                    database.execute("update main set Status=0,Complete=0,DateCompleted=''," +
                            "MODIFYTIME='" + utils.formatDate(today, "yyyy-MM-dd HH:mm:ss") + "' " +
                            "where rowid=" + id);
                } else { //Not Done to Done
                    doneBox.setChecked(true);
                    selectedItem.setDone(true);
                    // Marking done rereads the row's columns, numbered in the comments below, so
                    // the record can be written back through saveRecord with the new status.
                    String result = database.queryToText("select " +
                            "Start," + //0
                            "End," + //1
                            "Regenerate," + //2
                            "ReminderDaysBeforeStart," + //3
                            "Style," + //4
                            "RecurrenceType," + //5
                            "Interval," + //6
                            "DayOfWeekMask," + //7
                            "PatternEndDate," + //8
                            "Subject," +//9
                            "Body," + //10
                            "CREATETIME,MODIFYTIME," + //11,12
                            "UID,Status,DateCompleted,Parent,Complete,Importance" + //13-18
                            " from main where ROWID=" + id);
                    String[] columnSet = result.split(fieldSeparator, -1);
                    int recurrenceType = utils.toInt(columnSet[5]);
                    // Only a task with recurrence type 0 shows the done-today text.
                    String info = recurrenceType==0?getString(R.string.donetoday):"";
                    // Each value is wrapped in single quotes with inner quotes doubled, so it's
                    // becomes 'it''s', ready to go into SQL text.
                    for (int i = 0; i < columnSet.length; i++)
                        columnSet[i] = "'" + columnSet[i].replace("'", "''") + "'";
                    // Overrides MODIFYTIME with now, Status with 2 and DateCompleted with today,
                    // using the indexes of the select list.
                    columnSet[12] = "'" + utils.formatDate(today, "yyyy-MM-dd HH:mm:ss") + "'";
                    columnSet[14] = "'2'";
                    columnSet[15] = "'" + utils.formatDate(today, "yyyy-MM-dd") + "'";
                    // The highest ROWID is read before saving so that a row added by saveRecord
                    // shows up as a changed maximum afterwards.
                    String lastId = database.queryToText("select max(ROWID) from main");
                    database.saveRecord(("Start,End,Regenerate,ReminderDaysBeforeStart,Style,RecurrenceType," +
                                    "Interval,DayOfWeekMask,PatternEndDate,Subject,Body," +
                                    "CREATETIME,MODIFYTIME,UID,Status,DateCompleted,Parent,Complete,Importance")
                            .split(","), columnSet, "" + id);
                    if(recurrenceType<=0) {
                        selectedItem.setInfo(info);
                    } else if (!lastId.equals(database.queryToText("select max(ROWID) from main"))) { //recurring behavior
                        // A new highest ROWID is the regenerated occurrence of the recurring task;
                        // none is made once the pattern has ended.
                        String maxId = database.queryToText("select max(ROWID) from main");
                        database.loadRow(maxId);
                        // The new occurrence copies title, indent and parent from the completed
                        // item but has its own row id; its info and status come from fields 1, 2
                        // and 11 of the loaded row.
                        TaskItem newItem = new TaskItem(selectedItem.getTitle(), selectedItem.getIndent(), Integer.parseInt(maxId), selectedItem.getParentId(), false, false);
                        newItem.setInfo(database.getStartDescription(database.getField(1),database.getField(2)));
                        newItem.setStatus(utils.toInt( database.getField(11)));
                        adapter.getAllItems().add(newItem);
                        // Placed right after the completed row. If that row is an expanded
                        // top-level item, the new row goes to the end instead so it does not land
                        // among the item's children.
                        int index = position + 1;
                        if (selectedItem.getParentId() == 0 && TaskItem.isExpandedItem(selectedItem))
                            index = adapter.getVisibleItems().size();
                        // rootItems is the adapter's visible list, so the new row appears on
                        // screen.
                        rootItems.add(index, newItem);
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 2: //expand or collapse
                ArrayList<TaskItem> visibles = adapter.getVisibleItems();
                ArrayList<TaskItem> allItems = adapter.getAllItems();
                // Returns before the final notify, so nothing redraws for a leaf.
                if(!selectedItem.hasChildren()) return;
                if(selectedItem.isExpanded()){
                    // Collapse hides only the visible rows below the item and leaves allItems
                    // unchanged.
                    adapter.removeSubtree(selectedItem, position, false);
                }else{
                    selectedItem.setExpanded(true);
                    // Expand inserts each direct child, in allItems order, right after the item.
                    // With the item at 4 and three children, they land at 5, 6 and 7, collapsed
                    // and one level deeper.
                    int i=1;
                    for(TaskItem item:allItems){
                        if(item.getParentId()==selectedItem.getId()){
                            item.setExpanded(false);
                            item.setIndent(selectedItem.getIndent()+1);
                            visibles.add(position+i,item); i++;
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
                break;
            case 3:
                openTask("id",Integer.toString(id),null,null);
                // Returns without the notify below, since another screen opens.
                return;
        }
        adapter.notifyDataSetChanged();
    }
    /**
     * Holds one row of the tree. Ids and parent ids are row ids, and the shown code treats parent
     * 0 as top level.
     */
    public static class TaskItem{
        public String title;
        public int id;
        public int parentId;
        public int indent;
        public boolean hasChildren;
        public boolean expanded;
        public int status;
        public String info = "";
        public boolean done;
        /**
         * Ordering value filled in by loadTasks; the list sort compares it ascending.
         */
        public int sortKey;
        public TaskItem(String title,int indent,int id,int parentId,boolean hasChildren,boolean expanded){
            this.title=title;
            this.indent=indent;
            this.id=id;
            this.parentId=parentId;
            this.hasChildren=hasChildren;
            this.expanded=expanded;
        }
        public static int getId(TaskItem item){return item.id;}
        public static int getParentId(TaskItem item){return item.parentId;}
        public static boolean isDone(TaskItem item) {return item.done; }
        public String getTitle(){return this.title;}
        public int getId(){return this.id;}
        public int getStatus(){return this.status;}
        public String getInfo(){return this.info;}
        public int getIndent(){return this.indent;}
        public int getParentId(){return this.parentId;}
        public int getSortKey(){return this.sortKey;}
        public boolean isExpanded(){return this.expanded;}
        public static boolean isExpandedItem(TaskItem item){ return item.expanded; }
        public boolean hasChildren(){return this.hasChildren;}
        public void setDone(boolean done) {
            this.done = done;
        }
        public void setExpanded(boolean expanded) {
            this.expanded = expanded;
        }
        public void setHasChildren(boolean hasChildren) {
            this.hasChildren = hasChildren;
        }
        public void setStatus(int status) {
            this.status = status;
        }
        public void setInfo(String info) {
            this.info = info;
        }
        public void setIndent(int indent) {
            this.indent = indent;
        }
        public void setFlagged(boolean flagged) {
        }
        public void setSortKey(int sortKey) {
            this.sortKey=sortKey;
        }
    }
    /**
     * An inner class, so getView can read the fragment's selectedPosition. visibleItems are the
     * rows shown, in order; allItems holds every loaded item and is searched for parents and
     * children.
     */
    public class TaskAdapter extends BaseAdapter {
        public ArrayList<TaskItem> visibleItems;
        public ArrayList<TaskItem> allItems;
        public Context context;
        public LayoutInflater inflater;
        /**
         * Left padding per indent level, in pixels; the touch test in onCreateView uses the same
         * 60.
         */
        public int indentWidth;
        public CheckListener listener;

        public static CheckListener getListener(TaskAdapter adapter) {
            return adapter.listener;
        }

        public class ViewHolder{
            public ImageView icon;
            public TextView titleView;
            public TextView infoView;
            public CheckBox doneBox;
        }
        public TaskAdapter(Context context, ArrayList<TaskItem> visibleItems, ArrayList<TaskItem> allItems, LayoutInflater inflater,CheckListener listener){
            this.context=context;
            this.visibleItems=visibleItems;
            this.allItems=allItems;
            this.inflater=inflater;
            this.listener=listener;
            this.indentWidth=60;
        }

        /**
         * Replaces the list after a reload; the caller must notify afterwards.
         */
        public static ArrayList setVisibleItems (TaskAdapter adapter, ArrayList list){
            adapter.visibleItems=list;
            return list;
        }

        public static ArrayList setAllItems (TaskAdapter adapter, ArrayList list){
            adapter.allItems = list;
            return list;
        }

        /**
         * An item's shown descendants are the consecutive rows after it with a larger indent. For
         * example, with the item at 2 with indent 0, rows 3 and 4 at indent 1 and row 5 at indent
         * 0, rows 3 and 4 are collected and the scan stops at 5. Without deleteSelf only the
         * visible list changes, which collapses the item; with it, the item goes too and the
         * collected rows also leave allItems.
         */
        public void removeSubtree(TaskItem item,int position,boolean deleteSelf){
            item.setExpanded(false);
            ArrayList<TaskItem> itemsToDelete = new ArrayList<>();
            for(int i = position+1;i<visibleItems.size() && (item.getIndent()<visibleItems.get(i).getIndent());i++){
                itemsToDelete.add(visibleItems.get(i));
            }
            if (deleteSelf) {
                itemsToDelete.add(item);
                // removeAll matches with equals, which TaskItem does not override, so only these
                // exact objects are removed.
                allItems.removeAll(itemsToDelete);
            }
            visibleItems.removeAll(itemsToDelete);
        }

        /**
         * Recomputes from allItems after a child is removed, so the expand icon disappears when
         * the last child goes.
         */
        public void updateHasChildren(TaskItem parent) {
            boolean hasChildren = false;
            for(TaskItem item:allItems){
                if(item.getParentId()==parent.getId()){
                    hasChildren = true;
                    break;
                }
            }
            parent.setHasChildren(hasChildren);
        }
        public ArrayList<TaskItem> getAllItems(){return allItems;}
        public TaskItem findParent(TaskItem item) {
            int parentId = TaskItem.getParentId(item);
            // Ids of 0 or below mean no parent, so top-level items return null.
            if(parentId<=0) return null;
            for(TaskItem it:allItems){
                if(it.getId()==parentId) return it;
            }
            return null;
        }
        @Override
        public int getCount() {
            return visibleItems.size();
        }

        @Override
        public Object getItem(int i) {
            return visibleItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id, so ids shift when rows are inserted or removed.
            return i;
        }

        public ArrayList<TaskItem> getVisibleItems(){
            return visibleItems;
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            ViewHolder vh;
            View view = convertView;
            // Views are reused: a new view caches its children in a ViewHolder tag, and a recycled
            // one reads them back.
            if (convertView == null){
                vh = new ViewHolder();
                view = inflater.inflate(R.layout.tree_item,null);
                vh.icon = (ImageView) view.findViewById(R.id.homeImg);
                vh.titleView = (TextView) view.findViewById(R.id.treeText);
                vh.infoView = (TextView) view.findViewById(R.id.treeInfo);
                vh.doneBox = (CheckBox) view.findViewById(R.id.chkDone);
                view.setTag(vh);
            }else{
                vh = (ViewHolder) view.getTag();
            }
            TaskItem bean = visibleItems.get(position);
            int ind = bean.getIndent();
            // Indent is drawn as left padding on the icon, 60 px per level.
            vh.icon.setPadding(indentWidth*ind,vh.icon.getPaddingTop(),vh.icon.getPaddingRight(),vh.icon.getPaddingBottom());
            vh.titleView.setText(bean.getTitle());
            vh.titleView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
            vh.doneBox.setChecked(TaskItem.isDone(bean));
            int titleColor;
            if(TaskItem.isDone(bean)) {
                // setFlags replaces every paint flag, so anti-aliasing is set again below; the
                // else branch clears strike-through by passing 0.
                vh.titleView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                titleColor=Color.GRAY;
            }
            else {
                // Status 2, whether stored or set by loadTasks for a past start, is red, 0 is blue
                // and any other value is black; done items are gray whatever their status.
                switch(bean.getStatus()){
                    case 2: titleColor = Color.RED; break;
                    case 0: titleColor = Color.BLUE; break;
                    default: titleColor = Color.BLACK;
                }
                vh.titleView.getPaint().setFlags(0);
            }
            vh.titleView.getPaint().setAntiAlias(true);
            vh.titleView.setTextColor(titleColor);
            vh.infoView.setTextColor(Color.GRAY);
            if((bean.hasChildren())&&(!bean.isExpanded()))
            {
                vh.icon.setImageResource(R.drawable.expand);vh.icon.setVisibility(View.VISIBLE);
            }
            else if((bean.hasChildren())&&(bean.isExpanded()))
            {
                vh.icon.setImageResource(R.drawable.collapse);vh.icon.setVisibility(View.VISIBLE);
            }
            else if(!bean.hasChildren())
            {
                // Leaf rows keep the icon's space but hide it, so titles stay aligned across
                // levels.
                vh.icon.setImageResource(R.drawable.expand);vh.icon.setVisibility(View.INVISIBLE);
            }
            if(bean.getInfo().length()>0){
                vh.infoView.setText(bean.getInfo());
                vh.infoView.setVisibility(View.VISIBLE);
            }else{
                // GONE removes the info line's space when there is no text.
                vh.infoView.setVisibility(View.GONE);
            }
            // The highlight follows selectedPosition, set by a long click and cleared by taps.
            view.setBackgroundColor(position==selectedPosition?context.getResources().getColor(R.color.select):Color.TRANSPARENT);
            final CheckBox checkBox = vh.doneBox;

            // Listeners are set again on every bind because a recycled view may now show a
            // different position.
            checkBox.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    listener.onCheckChanged(1, checkBox,position);
                }
            });
            vh.icon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {listener.onCheckChanged(2, null, position);}
            });
            return view;
        }

    }

    /**
     * A tap on a row clears any long-click highlight and opens that task by id.
     */
    public class TaskItemClickListener implements AdapterView.OnItemClickListener {

        public TaskItemClickListener(TaskAdapter adapter){
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            selectedPosition=-1;
            TaskItem selectedItem = (TaskItem)listView.getAdapter().getItem(position);
            int id = TaskItem.getId(selectedItem);
            openTask("id",Integer.toString(id),null,null);
        }
    }
}
