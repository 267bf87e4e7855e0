/*
 * Shows a tree of note or contact groups, chosen by the "isnote" extra, and returns the row the
 * user picks to the calling activity as a result. loadGroups queries the open databases and fills
 * two lists: allItems, every node in sorted order, and visibleItems, the rows currently on screen.
 * GroupAdapter draws visibleItems, and it holds the same two list objects, so changes made through
 * either the activity or the adapter show up in both. Expanding a node inserts its children from
 * allItems; collapsing removes the rows below it. In edit mode the header buttons open dialogs
 * that write to the database and patch both lists in place; otherwise tapping a row ends the
 * activity with a "parent", "tag" or "diary" extra.
 */
package com.telsanor.winpim;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import unnamed.AppUtils;
import unnamed.CheckListener;
import unnamed.NoteDatabase;
import unnamed.SqliteContactStore;

/**
 * Serves as the adapter's CheckListener, which receives expand and collapse taps, and as the click
 * listener for the five header views.
 */
public class Groups extends Activity implements CheckListener, View.OnClickListener {
	ListView treeList;
	ImageView backButton;
	ImageView newButton;
	ImageView menuButton;
	TextView doneLabel;
	TextView editLabel;
	/**
	 * Group id that the caller passed as "parent"; a delete or rename of this id also updates the
	 * values sent back.
	 */
	int currentParentId;
	/**
	 * Sent back as the "name" extra whenever it is non-null.
	 */
	String currentName;
	/**
	 * Set when the caller's current group is deleted, so the back button returns the root instead
	 * of it.
	 */
	boolean currentDeleted;
	SqliteContactStore contactDb;
	NoteDatabase noteDb;
	boolean noteMode;
	boolean excludeTags;
	/**
	 * Index into visibleItems of the highlighted row; the delete, rename and new-group dialogs and
	 * the popup menu all act on this row.
	 */
	int selectedPosition = 0;
	/**
	 * Rows shown by the list, in display order; the adapter holds this same list object.
	 */
	ArrayList<GroupItem> visibleItems;
    /**
     * Every node known to the screen, with siblings in pinyin-sorted order; expandGroup reads it
     * to find children.
     */
    ArrayList<GroupItem> allItems;
    boolean editMode;
	PopupMenu popupMenu;
	Menu menu;
	/**
	 * Separators that split queryToText output into rows (index 0) and columns (index 1).
	 */
	String rowSeparator;
	String columnSeparator;
	AppUtils helper = new AppUtils();
	/**
	 * Configured in onCreate before loadGroups, because the sort in loadGroups calls toPinyin,
	 * which depends on it.
	 */
	HanyuPinyinOutputFormat pinyinFormat = new HanyuPinyinOutputFormat();
	
	/**
	 * True if any character of input lies in the CJK ideograph range; toPinyin calls it on one
	 * character at a time.
	 */
	public static boolean containsChinese(String input) {
		Pattern p = Pattern.compile("[\\u4e00-\\u9fa5]");
        Matcher m = p.matcher(input);
        return m.find(); 
	}
	
	@Override
	public void onCheckChanged(int checkedId, CheckBox checked, int position) {
		// Records the row so that the highlight and the dialogs follow it.
		selectedPosition = position;
		GroupAdapter adapter = (GroupAdapter)treeList.getAdapter();
		final GroupItem curGroup = (GroupItem)treeList.getAdapter().getItem(position);
		// Outside edit mode the Edit label is hidden for tag and diary rows, whose ids are -1000
		// or lower.
		if (editMode==false)
			editLabel.setVisibility((curGroup.getRowId()>-1000?View.VISIBLE:View.INVISIBLE));
		// Id 2 comes only from the expand icon in getView; any other id just updates the
		// selection.
		if (checkedId==2) {
			// A leaf returns here, before the redraw, so the list does not refresh.
			if (curGroup.hasChildren()==false) return;
			if (curGroup.isExpanded())
				adapter.removeChildren(curGroup, position, false);
			else
				expandGroup(curGroup, position);
		}
		adapter.notifyDataSetChanged();
	}	
	
	// Inserts the direct children of the group into the visible list right after it
	public void expandGroup(GroupItem curGroup, int position) {
		curGroup.setExpanded(true);
		int n=position+1;
		// Children are inserted in allItems order, so siblings appear pinyin-sorted. Each child
		// starts collapsed, and its depth is recomputed from the parent. For example, a depth-1
		// parent at position 3 with two children puts them at positions 4 and 5, both at depth 2.
		for (GroupItem i : allItems)	{
			if (i.getParentId()==curGroup.getRowId()) {
				i.setExpanded(false);
				i.setDepth(curGroup.getDepth()+1);
				visibleItems.add(n++, i);
			}
		}
	}
	
	/**
	 * Asks for confirmation before deleting the selected row's group; the dialog reads
	 * selectedPosition when it is built.
	 */
	public void showDeleteDialog() {
		final GroupAdapter adapter = (GroupAdapter)treeList.getAdapter();
		final GroupItem curGroup = (GroupItem)treeList.getAdapter().getItem(selectedPosition);
		String groupName = curGroup.getName();
		final int groupId = curGroup.getRowId();
		AlertDialog dialog=new AlertDialog.Builder(Groups.this)
		.setTitle(getString(R.string.delete))
		.setIcon(android.R.drawable.ic_dialog_info)
		.setMessage(getString(R.string.delgroup).replace("|1", groupName))
		.setPositiveButton(getString(R.string.ok), 
		new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The database row is only marked deleted, found by its row id passed as a string.
				if (noteMode) noteDb.markDeleted(""+groupId);		
				else contactDb.markDeleted(""+groupId);		
				if (groupId==currentParentId) currentDeleted = true;
				// The parent is looked up before the removal, because its hasChildren flag has to
				// be recomputed once the child is gone from allItems.
				GroupItem parentItem = adapter.findParentItem(curGroup);
				adapter.removeChildren(curGroup, selectedPosition, true);
				// Moves the highlight to the row above the removed one.
				selectedPosition--;
				if (parentItem!=null)
					adapter.updateHasChildren(parentItem);
				adapter.notifyDataSetChanged();
			}
		})
		.setNegativeButton(getString(R.string.cancel),null).create();
		dialog.show();
	}

	
	/**
	 * Builds the sort key that loadGroups compares. Each Chinese character becomes its upper-case
	 * pinyin with a tone digit and no separator; every other character is appended with a space
	 * before it, so "ab" gives " a b". On a format exception the whole input, upper-cased, is
	 * appended.
	 */
	public String toPinyin(String input)
	{
		String output = "";
		for (int i=0;i<input.length();i++) {
			String ch = input.substring(i,i+1);
			if (containsChinese(ch)) {
				try {
					output += PinyinHelper.toHanyuPinyinString(ch, pinyinFormat, "").toUpperCase();
				} catch (BadHanyuPinyinOutputFormatCombination e) {
					output += input.toUpperCase();
				}
			}
			else {
				output += " "+ch;
			}
		}
		return output;
	}
	
	/**
	 * Ends the activity with RESULT_OK, one extra holding the choice, and "name" when currentName
	 * is set.
	 */
	private void returnWithExtra(String returnType, String value) {
		Intent intent = new Intent();
		intent.putExtra(returnType, value);
		if (currentName!=null) intent.putExtra("name", currentName);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
	
	/**
	 * One node of the tree, either a stored group or a tag or diary node built in memory.
	 */
	class GroupItem
	{
		/**
		 * Indent level used by getView and the touch listener. expandGroup resets it each time the
		 * node is shown.
		 */
		int depth;
		/**
		 * Database row id for stored groups. For the other nodes the value encodes the kind: 0 is
		 * the root, -1 is "no group", -1000 is the tags root, -1001 and down are tags, and -2000
		 * and below are diary nodes.
		 */
		int rowId;
		/**
		 * Row id of the parent node; -99 marks top-level nodes that have no parent.
		 */
		int parentId;
		int count;
		/**
		 * Non-null only on diary nodes. getView uses it to format the label, and a click returns
		 * it as the "diary" extra.
		 */
		String dateKey;
		boolean expanded;
		boolean hasChildren;
		String name;

		public GroupItem(String name, int depth, int rowId,int parentId, boolean hasChildren, boolean expanded) {
			this.name = name;
			this.depth = depth;
			this.rowId = rowId;
			this.parentId = parentId;
			this.hasChildren = hasChildren;
			this.expanded = expanded;
		}
		
		public String getName() { return this.name; }
		public int getCount() { return this.count; }
		public int getRowId() { return this.rowId; }
		public int getDepth() { return this.depth; }
		public int getParentId() { return this.parentId; }
		public String getDateKey() { return this.dateKey; }
		public boolean isExpanded() { return this.expanded; }
		public boolean hasChildren() { return this.hasChildren; }
		public void setName(String name) { this.name = name; }
		public void setCount(int n) { this.count = n;}
		public void setExpanded(boolean expanded) { this.expanded = expanded;}
		public void setHasChildren(boolean hasChildren) { this.hasChildren = hasChildren; }
		public void setDepth(int depth) { this.depth = depth; }
		public void setDateKey(String key) { this.dateKey = key; }
	}
	
	/**
	 * Renders visibleItems as indented rows with an expand or collapse icon and an item count.
	 */
	class GroupAdapter extends BaseAdapter
	{	
		/**
		 * Same list objects as the activity's fields, passed in by onCreate.
		 */
		private ArrayList<GroupItem> visibleItems;
		private ArrayList<GroupItem> allItems;
		CheckListener checkListener;
		Context context;
		LayoutInflater inflater;
		/**
		 * Pixels of left padding per depth level; the touch listener in onCreate uses the same 60.
		 */
		int indentWidth;
		
		public GroupAdapter(Context context, ArrayList<GroupItem> visibleItems, ArrayList<GroupItem> allItems, LayoutInflater inflater, CheckListener listener) {
			this.visibleItems = visibleItems;
			this.allItems = allItems;
			this.inflater = inflater;
			this.checkListener = listener;
			this.context = context;
			this.indentWidth = 60;
		}
		
		@Override
		public int getCount() {
			return visibleItems.size();
		}

		@Override
		public Object getItem(int position) {
			return visibleItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}	
		
		
		/**
		 * Collapses curGroup by removing the rows that follow it; when delete is true, the group
		 * and those rows are also dropped from allItems.
		 */
		public void removeChildren(GroupItem curGroup, int position, boolean delete) {
			curGroup.setExpanded(false);
			ArrayList<GroupItem> delItems = new ArrayList<GroupItem>();				
			// Descendants are the unbroken run of following rows that are deeper than the group;
			// the scan stops at the first row at the same depth or shallower.
			for (int i=position+1;i<visibleItems.size();i++) {
				if (curGroup.getDepth() < visibleItems.get(i).getDepth()) {
					delItems.add(visibleItems.get(i));
				}
				else break;
			}
			if (delete) {
				delItems.add(curGroup);
				allItems.removeAll(delItems);
			}
			visibleItems.removeAll(delItems);
		}
		
		
		/**
		 * True if any node in allItems names this item's row id as its parent.
		 */
		public void updateHasChildren(GroupItem item) {
        	boolean hasChildren = false;
        	for(GroupItem i : allItems) {
        		if(i.getParentId()==item.getRowId()) {
        			hasChildren=true;break;
        		}
        	}
        	item.setHasChildren(hasChildren);
		}

		public ArrayList<GroupItem> getAllItems() {
			return allItems;
		}
		
		public GroupItem findParentItem(GroupItem item) {
			int parentId = item.getParentId();
			// Only stored groups have a positive parent id. For top-level groups and for tag and
			// diary nodes this returns null.
			if (parentId>0) {
	        	for(GroupItem i : allItems) {
	        		if(i.getRowId()==parentId) {
	        			return i;
	        		}
	        	}
			}
        	return null;	
		}

		class ViewHolder
		{
			ImageView icon;
			TextView label;
			TextView count;
		}
		
		/**
		 * Reuses convertView through a ViewHolder, then resets every view property, because a
		 * recycled row still carries its last state.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			View layout = convertView;
			if (convertView == null) {
				holder = new ViewHolder();
				layout = inflater.inflate(R.layout.group_item, null);
				holder.icon = (ImageView) layout.findViewById(R.id.homeImg);
				holder.label = (TextView) layout.findViewById(R.id.treeText);
				holder.count = (TextView) layout.findViewById(R.id.treeNumber);	
			    layout.setTag(holder);
			}
			else
			{
			    holder = (ViewHolder) convertView.getTag();
			}
			GroupItem curGroup = visibleItems.get(position);
			int depth = curGroup.getDepth();
			// Left padding on the icon shifts both the icon and the label by 60 px per level.
			holder.icon.setPadding(indentWidth*depth, holder.icon.getPaddingTop(), holder.icon.getPaddingRight(), holder.icon.getPaddingBottom());
			String parts[];
			// Diary labels are formatted. A year node named "Y_2020" shows "2020"; a month node
			// such as "120_05" holds years since 1900, so it becomes 2020 and month 05, which is
			// formatted by helper.formatMonth.
			if (curGroup.getDateKey()!=null && (parts = curGroup.getName().split("_")).length==2) {
				if (curGroup.getName().startsWith("Y")) {
					holder.label.setText(parts[1]);
				}
				else {
					Date date = helper.toDate(helper.toInt(parts[0]) + 1900, helper.toInt(parts[1]),1);
					holder.label.setText(helper.formatMonth(date));				
				}
			}
			else {
				holder.label.setText(curGroup.getName());
			}
			holder.label.setTextAppearance(Groups.this.getApplicationContext(), android.R.style.TextAppearance_Medium);
			holder.label.setTextColor(Color.BLACK);
			// The count is always shown, including " (0)".
			holder.count.setText(" ("+curGroup.getCount()+")");
			holder.count.setTextColor(Color.GRAY);
			if (curGroup.hasChildren()&&!curGroup.isExpanded()) {
				holder.icon.setImageResource(R.drawable.expand);
				holder.icon.setVisibility(View.VISIBLE);
			}
			else if (curGroup.hasChildren()&&curGroup.isExpanded()) {
				holder.icon.setImageResource(R.drawable.collapse);	
				holder.icon.setVisibility(View.VISIBLE);
			}					
			else if (!curGroup.hasChildren()) {
				holder.icon.setImageResource(R.drawable.expand);	
				holder.icon.setVisibility(View.INVISIBLE);
			}					
	        // The highlight follows selectedPosition rather than the list's own selection state.
	        layout.setBackgroundColor((position==selectedPosition?context.getResources().getColor(R.color.select):Color.TRANSPARENT));	

	        // The listener is rebound on every call so that it captures this row's current
	        // position.
	        holder.icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CheckListener listener = GroupAdapter.this.checkListener;
					listener.onCheckChanged(2, null, position);
				}
			});
			
	        return layout;
		}	
	}
	
	class ItemClickHandler implements AdapterView.OnItemClickListener {
		/**
		 * The adapter argument is not used.
		 */
		ItemClickHandler(GroupAdapter adapter) {
			
		}
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {	
			GroupItem curGroup = (GroupItem)treeList.getAdapter().getItem(position);
			// In edit mode a tap only selects. New and menu are shown for stored groups, the root
			// and "no group", and hidden for tag and diary nodes.
			if (editMode) {
				newButton.setVisibility((curGroup.getRowId()>-1000?View.VISIBLE:View.INVISIBLE));
				menuButton.setVisibility((curGroup.getRowId()>-1000?View.VISIBLE:View.INVISIBLE));
			}
			else {
				// Diary nodes return their dateKey: "" for the diary root, "Y_2020" for a year,
				// "120_05" for a month.
				if (curGroup.getRowId()<=-2000) {
					returnWithExtra("diary", curGroup.getDateKey());
				}
				else if (curGroup.getRowId()<=-1000) {
					// The tags root (-1000) returns an empty tag; each tag node returns its own
					// name.
					if (curGroup.getRowId()==-1000)
						returnWithExtra("tag", "");
					else {
						String name= curGroup.getName();
						returnWithExtra("tag", name);
					}
				}
				else {
					// Stored groups, the root (0) and "no group" (-1) return their id as "parent",
					// and their name goes out as "name".
					currentName = curGroup.getName();
					returnWithExtra("parent", ""+curGroup.getRowId());
				}
			}
		}
	}
	
	/**
	 * Starts the system search with a "return" value of "tasks" in the app data.
	 */
	@Override 
    public boolean onSearchRequested() { 
        Bundle appData = new Bundle(); 
        appData.putString("return", "tasks");    
        startSearch("", false, appData, false); 
        return true; 
    }  	
	
	/**
	 * Builds the edit-mode menu on the menu button. "New" is always offered; rename and delete are
	 * offered only for stored groups (id above 0).
	 */
	void showPopupMenu() {
		popupMenu = new PopupMenu(this, findViewById(R.id.imgMenu));
		menu = popupMenu.getMenu();
		menu.add(0,1, 0, getString(R.string.newitem));
		GroupItem curGroup = (GroupItem)treeList.getAdapter().getItem(selectedPosition);
		if (curGroup.getRowId()>0) {
			menu.add(0,2,1, getString(R.string.rename));
			menu.add(0,3,2, getString(R.string.delete));
		}
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem menuItem) {
            switch (menuItem.getItemId()) {	
                case 1:
                	showNewGroupDialog();
    				return true;
    			case 2:
    				showRenameDialog();
    				return true;
    			case 3:
    				showDeleteDialog();
    				return true;
            }
            return false;
          }
        });
        popupMenu.show();
	}
	
	void showNewGroupDialog() {
		// Lets the dialog's text field take the soft keyboard instead of the activity window.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		AlertDialog dialog;
		final EditText nameField=new EditText(Groups.this);
		final GroupAdapter adapter = (GroupAdapter)treeList.getAdapter();
		final GroupItem curGroup = (GroupItem)treeList.getAdapter().getItem(selectedPosition);
		String groupName=curGroup.getName();
		int groupId=curGroup.getRowId();
		// The root and "no group" both create top-level groups, under parent 0, titled with the
		// root's name.
		if (groupId==0||groupId==-1) { 
			groupName=getString((noteMode?R.string.allnotes:R.string.allcontacts));groupId=0;
		}
		final int parent = groupId;
		final String curName=groupName;
		dialog=new AlertDialog.Builder(Groups.this)
		.setTitle(getString(R.string.newgroup).replace("|1", curName))
		.setIcon(android.R.drawable.ic_dialog_info)
		.setView(nameField)
		.setPositiveButton(getString(R.string.ok), 
		new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// An empty name closes the dialog without writing anything.
				if (nameField.getText().length()>0) {
					String sql;
					String id;
					String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis()));
					if (noteMode) {
						// Type '9' is the group type that loadGroups queries. Quotes in the name
						// are doubled for the SQL literal, and the name goes into Subject for
						// notes or FullName for contacts.
						sql = "insert into main (Subject,Type,Parent,UID,CREATETIME,MODIFYTIME) values ('"+nameField.getText().toString().replace("'","''")+"','9','"+parent+"','"+helper.newUid()+"','"+now+"','"+now+"')";
						noteDb.execute(sql);
						// The new row's id is read back as the largest ROWID in main.
						id = noteDb.queryToText("select max(ROWID) from main");
					}
					else {
						sql = "insert into main (FullName,Type,Parent,UID,CREATETIME,MODIFYTIME) values ('"+nameField.getText().toString().replace("'","''")+"','9','"+parent+"','"+helper.newUid()+"','"+now+"','"+now+"')";
						contactDb.execute(sql);
						id = contactDb.queryToText("select max(ROWID) from main");
					}
					GroupItem parentItem = curGroup;
					int pos = selectedPosition+1;
					// For the root or "no group", the new item goes under the root, at visible row
					// 2.
					if (curGroup.getRowId()<=0) {
						parentItem = adapter.getAllItems().get(0);
						pos = 2;
					}
					GroupItem newItem = new GroupItem(nameField.getText().toString(), parentItem.getDepth()+1, Integer.parseInt(id), parent, false, false);
					// Must be added to allItems before expandGroup, which builds the children from
					// that list.
					adapter.getAllItems().add(newItem);
					// If the parent is expanded, the row is inserted directly; if not, expanding
					// the parent shows all its children, the new one included.
					if (parentItem.isExpanded()) visibleItems.add(pos, newItem);
					else expandGroup(parentItem, visibleItems.indexOf(parentItem));
					// The root is skipped here; it already counts as a parent because "no group"
					// is its child.
					if (parent>0)
						adapter.updateHasChildren(parentItem);
					adapter.notifyDataSetChanged();
								
				}
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(nameField.getWindowToken(), 0);
			}
		})
		.setNegativeButton(getString(R.string.cancel),              
		new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(nameField.getWindowToken(), 0);
			}
		}).create();
		// Opens the soft keyboard as soon as the dialog appears.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		dialog.show();		
	}
	
	/**
	 * Renames the selected group in the database and in place in the list; an empty name is
	 * ignored.
	 */
	void showRenameDialog() {
		final EditText nameField=new EditText(Groups.this);
		final GroupAdapter adapter = (GroupAdapter)treeList.getAdapter();
		final GroupItem curGroup = (GroupItem)treeList.getAdapter().getItem(selectedPosition);
		String groupName = curGroup.getName();
		final int groupId = curGroup.getRowId();
		AlertDialog dialog;
		nameField.setText(groupName);
		dialog=new AlertDialog.Builder(Groups.this)
		.setTitle(getString(R.string.renamegroup))
		.setIcon(android.R.drawable.ic_dialog_info)
		.setView(nameField)
		.setPositiveButton(getString(R.string.ok), 
		new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (nameField.getText().length()>0) {
					String sql;
					String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis()));
					if (noteMode) {
						sql = "Update main set Subject='"+nameField.getText().toString().replace("'","''")+"',MODIFYTIME='"+now+"' where RowID='"+groupId+"'";
						noteDb.execute(sql);
					}
					else {
						sql = "Update main set FullName='"+nameField.getText().toString().replace("'","''")+"',MODIFYTIME='"+now+"' where RowID='"+groupId+"'";
						contactDb.execute(sql);
					}
					// Keeps the returned "name" in step when the caller's current group is
					// renamed.
					if (groupId==currentParentId) currentName = nameField.getText().toString();
					curGroup.setName(nameField.getText().toString());
					adapter.notifyDataSetChanged();
				}
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(nameField.getWindowToken(), 0);
			}
		})
		.setNegativeButton(getString(R.string.cancel),              
		new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(nameField.getWindowToken(), 0);
			}
		}).create();
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		dialog.show();			
	}

	/**
	 * Edit mode shows Done, New and Menu; normal mode shows Edit and Back. Hidden views use GONE,
	 * which also frees their space.
	 */
	public void setEditMode(boolean editMode) {
		this.editMode=editMode;
		doneLabel.setVisibility((this.editMode?View.VISIBLE:View.GONE));
		editLabel.setVisibility((this.editMode?View.GONE:View.VISIBLE));
		backButton.setVisibility((this.editMode?View.GONE:View.VISIBLE));
		newButton.setVisibility((this.editMode?View.VISIBLE:View.GONE));
		menuButton.setVisibility((this.editMode?View.VISIBLE:View.GONE));
	}
	
	void bindClickListeners() {
		this.doneLabel.setOnClickListener(this);
		this.editLabel.setOnClickListener(this);
		this.backButton.setOnClickListener(this);
		this.newButton.setOnClickListener(this);
		this.menuButton.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId())
		{
			case R.id.lblDone:
				setEditMode(false);break;
			case R.id.lblEdit:
				setEditMode(true);break;	
			case R.id.imgNew:
				showNewGroupDialog();break;
			case R.id.imgMenu:
				showPopupMenu();break;
			// Back returns the current name. After the current group was deleted, it returns the
			// root name and parent 0 instead.
			case R.id.imgBack:
				intent = new Intent();
				if (currentName!=null) intent.putExtra("name", currentName);
				setResult(Activity.RESULT_OK, intent);
				if (currentDeleted) { 
					intent.putExtra("name", getString((noteMode?R.string.allnotes:R.string.allcontacts)));
					intent.putExtra("parent", 0);
				}
				finish();	
				break;	
		}
	}

	/**
	 * Reads the extras, builds the tree and attaches the list's listeners. The pinyin format has
	 * to be set before loadGroups, because loadGroups sorts by toPinyin.
	 */
	@SuppressLint("ClickableViewAccessibility") @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_groups);
		// Devices without a hardware keyboard are locked to portrait.
		if (getResources().getConfiguration().keyboard==Configuration.KEYBOARD_NOKEYS)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		rowSeparator = AppUtils.getSeparator(0);
		columnSeparator = AppUtils.getSeparator(1);
		doneLabel = (TextView) findViewById(R.id.lblDone);
		editLabel = (TextView) findViewById(R.id.lblEdit);
		backButton = (ImageView) findViewById(R.id.imgBack);
		newButton = (ImageView) findViewById(R.id.imgNew);
		menuButton = (ImageView) findViewById(R.id.imgMenu);
		bindClickListeners();
		contactDb = new SqliteContactStore(this);
		noteDb = new NoteDatabase(this);	
		LayoutInflater layoutInflater=(LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		Bundle bundle = getIntent().getExtras();
		// "parent" arrives as a string; "isnote" and "excludetag" count by presence alone.
		currentParentId=helper.toInt(bundle.getString("parent"));
		noteMode=bundle.containsKey("isnote");
		excludeTags = bundle.containsKey("excludetag");
		pinyinFormat.setCaseType(HanyuPinyinCaseType.UPPERCASE);
		pinyinFormat.setToneType(HanyuPinyinToneType.WITH_TONE_NUMBER);
		pinyinFormat.setVCharType(HanyuPinyinVCharType.WITH_U_UNICODE);
		
		loadGroups();
		treeList = (ListView) findViewById(R.id.tree_list);
		GroupAdapter adapter = new GroupAdapter(this, visibleItems, allItems, layoutInflater, this);    
		ItemClickHandler itemClickHandler = new ItemClickHandler(adapter);
		treeList.setAdapter(adapter);    
		treeList.setOnItemClickListener(itemClickHandler);
		// On ACTION_DOWN the row under the finger becomes selected even before any click.
		treeList.setOnTouchListener(new View.OnTouchListener() {
			        @Override
			        public boolean onTouch(View v, MotionEvent event) {
			            if (event.getAction() == MotionEvent.ACTION_DOWN) {
			            	int pos = ((ListView)v).pointToPosition((int)event.getX(), (int)event.getY());
			            	if (pos != ListView.INVALID_POSITION) {
				            	selectedPosition=pos;
				            	((GroupAdapter)treeList.getAdapter()).notifyDataSetChanged();
				                // Touches left of 64 + depth*60 px are cancelled. At depth 1 that
				                // means x < 124, so a tap on the icon does not also fire
				                // onItemClick, which would end the activity outside edit mode.
				                int x =64 + (((GroupItem)treeList.getAdapter().getItem(pos)).getDepth() * 60);
					            if(event.getX() < x) {
					                // Deny event as it occurred in the disclosure triangle area
					               event.setAction(MotionEvent.ACTION_CANCEL);
					            }
			            	}
			            }
			            // Returns false so that the list still handles the event.
			            return false;
			        }
			    });
	}
	
	/**
	 * Rebuilds both lists. It places the root and "no group", reads the stored groups and item
	 * counts, adds tag and diary nodes in note mode, sorts everything by pinyin, and then expands
	 * the root.
	 */
	void loadGroups() {
		visibleItems = new ArrayList<GroupItem>();
		allItems = new ArrayList<GroupItem>();
		// Keys are row ids as strings, plus "T_" + tag, "Y_" + year and the month keys; the
		// prefixes keep these apart from numeric ids.
		Map<String,GroupItem> groups=new HashMap<String,GroupItem>();
		String results="";
		if (noteMode)
		{
		   // Each result row holds RowID, name and Parent for a non-deleted group.
		   results = noteDb.queryToText("select RowID,Subject,Parent from main where deletedtime='' and Type='9'");
		   GroupItem localGroup = new GroupItem(getString(R.string.allnotes), 0, 0, -99, false, false);
			groups.put("0", localGroup);
			allItems.add(localGroup);
			visibleItems.add(localGroup);
		}
		else
		{
		   results = contactDb.queryToText("select RowID,FullName,Parent from main where deletedtime='' and Type='9'");
		   GroupItem localGroup = new GroupItem(getString(R.string.allcontacts), 0, 0, -99, false, false);
			groups.put("0", localGroup);
			allItems.add(localGroup);
			visibleItems.add(localGroup);
		}
		GroupItem noGroup = new GroupItem(getString(R.string.nogroup), 0, -1, 0, false, false);
		groups.put("-1", noGroup);
		allItems.add(noGroup);
		// Stored groups start at depth 0 and are linked to their parents later.
		if (results!=null&&results.length()>0) {
			String rows[] = results.split(rowSeparator, -1);
			String columns[];
			for (int n=0;n<rows.length;n++) {
				columns = rows[n].split(columnSeparator,-1);
				GroupItem i = new GroupItem(columns[1], 0, Integer.parseInt(columns[0]), helper.toInt(columns[2]), false, false);
				groups.put(columns[0], i);
			}
		}
		String results2;
		if (noteMode) {
			String sql = "select parent,count(parent) from main where length(DeletedTime)=0 and type<>9 group by parent";
			// When the diary is hidden, dated notes are left out of the counts.
			if (noteDb.isDiaryHidden())
				sql = "select parent,count(parent) from main where length(DeletedTime)=0 and type<>9 and Date='' group by parent";
			results2 = noteDb.queryToText(sql);
		}
		else
			results2 = contactDb.queryToText("select parent,count(parent) from main where length(DeletedTime)=0 and type<>9 group by parent");
		if (results2!=null&&results2.length()>0) {
			int sum=0;
			String rows[] = results2.split(rowSeparator, -1);
			String columns[];
			for (int n=0;n<rows.length;n++) {
				columns = rows[n].split(columnSeparator,-1);
				// Parent ids that match no group are skipped.
				if (groups.containsKey(columns[0])) {
					String key = columns[0];
					// Items with parent 0 belong to no group, so their count goes to "no group"
					// (-1). The root then receives the sum over every matched parent.
					if (key.equals("0")) key="-1";
					groups.get(key).setCount(helper.toInt(columns[1]));
					sum+=helper.toInt(columns[1]);
				}
			}
			groups.get("0").setCount(sum);
		}
		// Sets hasChildren on each parent. The depth set here is later replaced by expandGroup
		// when the node is shown.
		for(Map.Entry<String,GroupItem> entry:groups.entrySet()){
			GroupItem localGroup = entry.getValue();
		    if (groups.containsKey(Integer.toString(localGroup.getParentId()))) {
		    	GroupItem parent = groups.get(Integer.toString(localGroup.getParentId()));
		    	parent.setHasChildren(true);
		    	localGroup.setDepth(parent.getDepth()+1);
		    }
		}
		
		// Tag and diary nodes are built only for notes, and only without "excludetag".
		if (noteMode&&!excludeTags) {
			GroupItem tagsRoot = new GroupItem(getString(R.string.tags), 0, -1000, -99, false, false);
			allItems.add(tagsRoot);
			visibleItems.add(tagsRoot);
			// Each row gives a comma-separated tag list and a date, for any non-deleted row that
			// has either.
			String tag_date_Results = noteDb.queryToText("select Tag,Date from [main] where length(DeletedTime)=0 and (Tag<>'' or Date<>'') order by Type Desc");
			if (tag_date_Results!=null&&tag_date_Results.length()>0) {
				String rows[] = tag_date_Results.split(rowSeparator, -1);
				String columns[], tag;
				Map<String, Integer> tagGroups = new HashMap<String, Integer>();
				List<java.util.Date> diaryDates = new ArrayList<java.util.Date>();
				int taggedCount=0;
				for (int n=0;n<rows.length;n++) {
					columns = rows[n].split(columnSeparator,-1);
					boolean tagged = false;
					if (columns[0].length()>0) {
						tag = columns[0];
						// Empty tags are skipped. For "work,,home", work and home each gain one,
						// and the row counts once toward taggedCount.
						String tagList[] = tag.split(",");
						for (int m=0;m<tagList.length;m++) {
							if (tagList[m].length()>0)
							{
								tagged=true;
								if (tagGroups.containsKey(tagList[m])){
									int tagCount = tagGroups.get(tagList[m]);
									tagGroups.put(tagList[m], tagCount+1);
								}
								else
									tagGroups.put(tagList[m], 1);
							}
						}
					}
					if (tagged) taggedCount++;
					java.util.Date date = helper.parseDate(columns[1]);
					if (date!=null) diaryDates.add(date);
				}
				if (tagGroups.size()>0) {
					Iterator<Map.Entry<String, Integer>> iter = tagGroups.entrySet().iterator();	    
					tagsRoot.setHasChildren(true);
					// Tag ids count down from -1001 in HashMap order, all under the tags root.
					int id = -1000;
				    while (iter.hasNext()) {
				        Map.Entry<String, Integer> entry = iter.next();
				        id--;
				        GroupItem groupItem = new GroupItem(entry.getKey(), 1, id, -1000, false, false);
				        groupItem.setCount(entry.getValue());
				        groups.put("T_"+entry.getKey(), groupItem);
	    			}		
				}
				tagsRoot.setCount(taggedCount);
				if (diaryDates.size()>0) {
					// The diary root's dateKey is "", so a click on it returns an empty "diary"
					// value.
					GroupItem diaryRoot = new GroupItem(getString(R.string.diary), 0, -2000, -99, false, false);	
					diaryRoot.setHasChildren(true);
					diaryRoot.setCount(diaryDates.size());
					diaryRoot.setDateKey("");
					allItems.add(diaryRoot);
					visibleItems.add(diaryRoot);
					for (int n=0;n<diaryDates.size();n++) {					
						java.util.Date date = diaryDates.get(n);
						// getYear counts years since 1900, so 2020 gives 120; the year node id is
						// -2000-120 = -2120 and its key is "Y_2020".
						int year =date.getYear();
						int month =date.getMonth()+1;
						String yearKey = "Y_"+(1900+year);
						if (groups.containsKey(yearKey)) {
							GroupItem yearItem = groups.get(yearKey);
							yearItem.count++;
						}
						else {
							GroupItem yearItem = new GroupItem(yearKey,1,-2000-year,-2000,false, false);	
							yearItem.setHasChildren(true);
							yearItem.setCount(1);
							yearItem.setDateKey(yearKey);
							groups.put(yearKey, yearItem);
						}
						// The month key pads the month to two digits: May 2020 gives "120_05",
						// with id -2200-120*12-5 = -3645 and parent -2120.
						String monthKey = year+(month<10?"_0"+month:"_"+month);
						if (groups.containsKey(monthKey)) {
							groups.get(monthKey).count++;
						}
						else {
							GroupItem monthItem = new GroupItem(monthKey,1,-2200-year*12-month,-2000-year,false, false);	
							monthItem.setCount(1);
							monthItem.setDateKey(monthKey);
							groups.put(monthKey, monthItem);
						}
					}
				}
			}
		}
	
		// Every map node is sorted by the pinyin key of its name, which also sets sibling order
		// for expandGroup.
		List<Map.Entry<String,GroupItem>> entryList = new ArrayList<Map.Entry<String, GroupItem>>(groups.entrySet());
		Collections.sort(entryList, new Comparator<Map.Entry<String, GroupItem>>(){
			public int compare(Map.Entry<String, GroupItem> entry0, Map.Entry<String, GroupItem> entry1) {
				return toPinyin(entry0.getValue().getName()).compareTo(toPinyin(entry1.getValue().getName()));
			}
		});
		
		for (Map.Entry<String,GroupItem> entry:entryList) {
			GroupItem localGroup = entry.getValue();
			// "No group" and the tags root were added to allItems earlier, so they are skipped
			// here.
			if (localGroup.getRowId()!=-1&&localGroup.getRowId()!=-1000)
				allItems.add(localGroup);
		}
		
		// The first root in allItems sits at visible row 0; its children appear below it, and the
		// tags and diary roots follow them.
		expandGroup(allItems.get(0), 0);
	}
}
