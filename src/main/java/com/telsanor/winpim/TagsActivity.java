/*
 * Builds the picker's list from the union of tags on live notes and the tags passed in, sorted and
 * de-duplicated by a TreeSet. The tags field is both the adapter's data and what addTag extends.
 * Done reads the checked state back by index, so tags and the list's positions must stay in the
 * same order.
 */
package com.telsanor.winpim;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import unnamed.AppUtils;
import unnamed.NoteDatabase;

/**
 * Picks a note's tags: the tags the notes already use, the note's own ones ("tags", a comma list)
 * checked, and a field to add a new one. Done returns "tags" as a comma list; Back returns nothing.
 */
public class TagsActivity extends BaseActivity {
    public ListView tagsList;
    public EditText newTagEdit;
    public List<String> tags;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tags);
        tagsList = (ListView) findViewById(R.id.lvTags);
        newTagEdit = (EditText) findViewById(R.id.txtTag);
        // An empty extra splits into a single empty string, which the used.remove call below
        // drops.
        List<String> checked = Arrays.asList(getIntent().getExtras().getString("tags", "").split(","));
        // Stored tags are ",a,b,".
        TreeSet<String> used = new TreeSet<>(checked);
        // Rows come back joined by the char-0 separator, and splitting each by comma leaves an
        // empty first piece.
        for (String row : new NoteDatabase(this).queryToText("select Tag from main where DeletedTime='' and Tag<>''").split(AppUtils.getSeparator(0)))
            used.addAll(Arrays.asList(row.split(",")));
        used.remove("");
        tags = new ArrayList<>(used);
        tagsList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, tags));
        for (int i = 0; i < tags.size(); i++) tagsList.setItemChecked(i, checked.contains(tags.get(i)));
        findViewById(R.id.lblAdd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addTag();
            }
        });
        findViewById(R.id.lblSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tag still typed but not added counts too, so pressing Done without Add keeps
                // it.
                addTag();
                String result = "";
                // For example, with a and c checked out of a, b, c the result is "a,c", with no
                // leading or trailing comma. Nothing checked gives an empty string.
                for (int i = 0; i < tags.size(); i++) if (tagsList.isItemChecked(i)) result = result + (result.length() > 0 ? "," : "") + tags.get(i);
                setResult(Activity.RESULT_OK, new Intent().putExtra("tags", result));
                finish();
            }
        });
        findViewById(R.id.lblBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /** The typed tag (commas split it) goes into the list, checked. */
    public void addTag() {
        for (String tag : newTagEdit.getText().toString().split(",")) {
            tag = tag.trim();
            if (tag.length() == 0) continue;
            // A new tag is appended after the sorted ones, while an existing tag is only checked
            // again.
            if (!tags.contains(tag)) tags.add(tag);
            ((ArrayAdapter<?>) tagsList.getAdapter()).notifyDataSetChanged();
            tagsList.setItemChecked(tags.indexOf(tag), true);
        }
        newTagEdit.setText("");
    }
}
