package com.telsanor.winpim;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import unnamed.AppUtils;
import unnamed.NoteDatabase;

/**
 * Picks a note's tags: the tags the notes already use as check boxes (the note's own ones checked)
 * and a field for a new one. Returns "tags" as a comma list; Back returns nothing.
 */
public class TagsActivity extends BaseActivity {
    public LinearLayout tagsLayout;
    public EditText newTagEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tags);
        tagsLayout = (LinearLayout) findViewById(R.id.layoutTags);
        newTagEdit = (EditText) findViewById(R.id.txtTag);
        List<String> checked = Arrays.asList(getIntent().getExtras().getString("tags", "").split(","));
        // Stored tags are ",a,b,".
        TreeSet<String> tags = new TreeSet<>(checked);
        NoteDatabase database = new NoteDatabase(this);
        String result = database.queryToText("select Tag from main where DeletedTime='' and Tag<>''");
        for (String row : result.split(AppUtils.getSeparator(0), -1)) tags.addAll(Arrays.asList(row.split(",")));
        for (String tag : tags) {
            if (tag.length() == 0) continue;
            CheckBox box = new CheckBox(this);
            box.setText(tag);
            box.setChecked(checked.contains(tag));
            tagsLayout.addView(box);
        }
        findViewById(R.id.lblSave).setOnClickListener(v -> save());
    }

    public void save() {
        AppUtils utils = new AppUtils();
        String tags = "", tag = newTagEdit.getText().toString().trim();
        for (int i = 0; i < tagsLayout.getChildCount(); i++) {
            CheckBox box = (CheckBox) tagsLayout.getChildAt(i);
            if (box.isChecked()) tags = utils.appendItem(tags, box.getText().toString(), ",");
        }
        if (tag.length() > 0 && !("," + tags + ",").contains("," + tag + ",")) tags = utils.appendItem(tags, tag, ",");
        setResult(Activity.RESULT_OK, new Intent().putExtra("tags", tags));
        finish();
    }

    public void Back(View view) {
        finish();
    }
}
