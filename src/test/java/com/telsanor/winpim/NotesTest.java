package com.telsanor.winpim;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import unnamed.NoteDatabase;
import unnamed.NotesFragment;

@RunWith(RobolectricTestRunner.class)
public class NotesTest {
    static String note(NoteDatabase db, String subject, String parent, String tag, String date, String modified) {
        return db.saveRecord("Subject,BodyText,Type,Parent,Tag,Date,MODIFYTIME,CREATETIME".split(","), new String[]{"'" + subject + "'", "'" + subject + " text'", "'3'",
                "'" + parent + "'", "'" + tag + "'", "'" + date + "'", "'" + modified + "'", "'" + modified + "'"}, null);
    }

    @Test
    public void notesTab() {
        Activity app = null;
        RuntimeEnvironment.getApplication().getSharedPreferences("winpim.net", 0).edit().putInt("defaultview", 3).commit();
        NoteDatabase db = new NoteDatabase(RuntimeEnvironment.getApplication());
        note(db, "Alpha", "0", ",work,", "", "2024-01-02 10:00:00");
        note(db, "Beta", "0", "", "2024-05-06", "2024-01-03 10:00:00");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NotesFragment notes = (NotesFragment) main.getFragmentManager().findFragmentById(R.id.body);
        ListView list = notes.listView;
        System.out.println(notes.rows);
        System.out.println(((TextView) main.findViewById(R.id.lblInfo)).getText());
        main.NewItem(null);
        Intent next = shadowOf(main).getNextStartedActivity();
        System.out.println(next + " " + next.getExtras());
    }
}
