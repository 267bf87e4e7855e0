/*
 * Tests NoteActivity, the note editor built on a WebView page, and how NoteReadActivity shows a
 * saved note again. A WebView shadow records each script sent and the last text searched instead
 * of running a page, so checks compare script strings. Messages from the page are faked by passing
 * re-state or re-callback URLs to the WebViewClient. The cases cover toolbar formatting and its
 * highlights, subject, tags, diary and contact fields saved to NoteDatabase and reloaded for
 * editing, and gallery and camera pictures stored in the body and written back to files. They also
 * cover shared text arriving through MainActivity becoming a note.
 */
package com.telsanor.winpim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.PopupMenu;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowWebView;

import unnamed.AppUtils;
import unnamed.NoteDatabase;
import unnamed.SqliteContactStore;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NoteEditTest.Page.class)
public class NoteEditTest {
    /** The WebView as the tests see it: the scripts sent to the page and the last text searched. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        /**
         * Static, so it is shared by every WebView and every test. clear() empties it before each
         * test, so last() only ever sees the current test's scripts.
         */
        static List<String> scripts = new ArrayList<>();
        /**
         * Not reset by clear(), so it keeps the previous search until a new search replaces it.
         */
        static String found;

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // The script never runs and the callback is never invoked.
            scripts.add(script);
        }

        @Implementation
        protected void findAllAsync(String text) {
            found = text;
        }
    }

    final Context app = RuntimeEnvironment.getApplication();
    /**
     * The separator queryToText puts between columns, as the expected strings show.
     */
    static final String F = AppUtils.getSeparator(1);

    @Before
    public void clear() {
        Page.scripts.clear();
    }

    /** Starts NoteActivity with the extras, its editor page loaded. */
    static NoteActivity open(String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoteActivity.class);
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return open(intent);
    }

    static NoteActivity open(Intent intent) {
        NoteActivity note = Robolectric.buildActivity(NoteActivity.class, intent).setup().get();
        // The shadow WebView loads no page, so the finished callback is fired by hand. Then 200 ms
        // of looper time lets delayed setup scripts, such as the base font size, go out.
        shadowOf(note.editor).getWebViewClient().onPageFinished(note.editor, "file:///android_asset/editor.html");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return note;
    }

    /** What editor.html sends: the URL with its payload encoded as encodeURIComponent does. */
    static void answer(NoteActivity note, String scheme, String payload) throws Exception {
        // URLEncoder turns spaces into +, so they become %20 to match encodeURIComponent. A
        // literal plus is already %2B, so "Plan A+B" becomes "Plan%20A%2BB".
        String url = scheme + "://" + URLEncoder.encode(payload, "UTF-8").replace("+", "%20");
        // A true return means the editor consumed the URL instead of letting the WebView load it.
        assertTrue(shadowOf(note.editor).getWebViewClient().shouldOverrideUrlLoading(note.editor, url));
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    static String last() {
        // Throws if no script has been recorded yet.
        return Page.scripts.get(Page.scripts.size() - 1);
    }

    static int color(Activity activity, int id) {
        // The toolbar shows a format as on by the button's ColorDrawable: GRAY when on and WHITE
        // when off, per the assertions.
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    static void result(Activity activity, Intent data) {
        // Takes the next started intent off the queue and answers it with RESULT_OK, so a later
        // getNextStartedActivity sees the intent that follows.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, data);
    }

    @Test
    public void newNoteIsFormattedAndSavedWithItsFieldsThenEdited() throws Exception {
        SqliteContactStore contacts = new SqliteContactStore(app);
        // Values are SQL literals, so they carry their own quotes. The returned id is what the
        // contact picker hands back.
        String ann = contacts.saveRecord(new String[]{"FullName", "UID"}, new String[]{"'Ann Lee'", "'u-ann'"}, null);
        NoteActivity note = open("parent", "3");
        assertTrue(Page.scripts.contains("javascript:RE.setBaseFontSize('20px');"));

        click(note, R.id.action_font);
        assertEquals(View.VISIBLE, note.fontToolbar.getVisibility());
        click(note, R.id.action_bold);
        assertEquals("javascript:RE.setBold();", last());
        // Bold turns gray as soon as it is clicked, before the page reports any state.
        assertEquals(Color.GRAY, color(note, R.id.action_bold));
        // The page reports the active formats, comma-separated, plus the current size. Bold is
        // missing from the list, so it turns white again.
        answer(note, "re-state", "italic,justifyCenter,fontSize=6");
        assertEquals(Color.WHITE, color(note, R.id.action_bold));
        assertEquals(Color.GRAY, color(note, R.id.action_italic));
        assertEquals(Color.GRAY, color(note, R.id.action_align_center));
        click(note, R.id.action_sizeinc);
        assertEquals("javascript:RE.setFontSize('7');", last());
        click(note, R.id.action_sizeinc);
        // Starting from size 6, the first increase gives 7, and a second increase stays at 7.
        assertEquals("javascript:RE.setFontSize('7');", last());
        click(note, R.id.color_red);
        assertEquals("javascript:RE.setTextColor('#E53E35');", last());
        click(note, R.id.action_undo);
        assertEquals("javascript:RE.undo();", last());
        click(note, R.id.action_redo);
        assertEquals("javascript:RE.redo();", last());
        click(note, R.id.action_list);
        // The numbering button sits in the list toolbar that action_list opens.
        click(note, R.id.action_insert_numbers);
        assertEquals("javascript:RE.setNumbers();", last());
        note.findInput.setText("plan");
        // Typing in the find box searches at once, with no button click.
        assertEquals("plan", Page.found);
        // The payload is the HTML, then an <innertext> marker, then plain text. The plain part,
        // with its plus intact, is what is saved as BodyText.
        answer(note, "re-callback", "<ol><li>Plan <b>A+B</b></li></ol><innertext>Plan A+B");

        click(note, R.id.action_more);
        click(note, R.id.more_subject);
        note.subjectInput.setText("Trip");
        click(note, R.id.more_tags);
        click(note, R.id.txtTags);
        // The tag picker returns a plain comma list, which is saved wrapped in commas.
        result(note, new Intent().putExtra("tags", "work,home"));
        click(note, R.id.more_diary);
        click(note, R.id.txtDiary);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so 4 is saved as month 05.
        picker.updateDate(2024, 4, 6);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        click(note, R.id.more_contacts);
        click(note, R.id.txtContacts);
        // Peeked rather than taken, so that result() can still take this intent and answer it.
        Intent picked = shadowOf(note).peekNextStartedActivity();
        assertEquals(SearchResultActivity.class.getName(), picked.getComponent().getClassName());
        assertTrue(picked.hasExtra("selectmode"));
        // The picker answers with the contact's id. The field shows the contact's name, and the
        // note saves its UID.
        result(note, new Intent().putExtra("id", ann));
        assertEquals("Ann Lee", note.contactsInput.getText().toString());
        click(note, R.id.lblSave);

        assertEquals(Activity.RESULT_OK, shadowOf(note).getResultCode());
        assertEquals("2024-05-06", shadowOf(note).getResultIntent().getStringExtra("diary_date"));
        assertTrue(shadowOf(note).getResultIntent().hasExtra("newid"));
        NoteDatabase db = new NoteDatabase(app);
        // The highest ROWID is the note just saved.
        String id = db.queryToText("select max(ROWID) from main");
        // The note was saved with Type 3 even though no type extra was given, and with Parent
        // taken from the extra.
        assertEquals("Trip" + F + "Plan A+B" + F + "3" + F + "3" + F + ",work,home," + F + "2024-05-06" + F + "u-ann",
                db.queryToText("select Subject,BodyText,Type,Parent,Tag,Date,Contacts from main where ROWID=" + id));
        // Kept so the edit below can be checked to reuse this row, keeping its creation time and
        // UID.
        String created = db.queryToText("select CREATETIME,UID from main where ROWID=" + id);

        Page.scripts.clear();
        NoteActivity edit = open("id", id, "parent", "3");
        assertEquals("Trip", edit.subjectInput.getText().toString());
        assertEquals("work,home", edit.tagsInput.getText().toString());
        assertEquals("Ann Lee", edit.contactsInput.getText().toString());
        assertTrue(edit.diaryInput.getText().toString().contains("2024"));
        // The body reaches the page URL-encoded inside setHtml, so it is decoded before searching.
        assertTrue(last(), last().startsWith("javascript:RE.setHtml(") && URLDecoder.decode(last(), "UTF-8").contains("<li>Plan <b>A+B</b></li>"));
        edit.subjectInput.setText("Trip 2");
        click(edit, R.id.txtDiary);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DatePickerDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        edit.contactsInput.performLongClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The long press on the contacts field opens a menu, and its remove item empties the
        // field.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_remove));
        click(edit, R.id.lblSave);
        // Still one note of Type 3, carrying the earlier CREATETIME and UID, so saving updated the
        // row in place.
        assertEquals("Trip 2" + F + F + F + created + F + "1", db.queryToText("select Subject,Date,Contacts,CREATETIME,UID,count(*) from main where Type=3"));
    }

    static byte[] image(String format) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank 4 by 3 picture, encoded in the given format, whose bytes are compared after a
        // save and reload.
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), format, out);
        return out.toByteArray();
    }

    @Test
    public void imagesFromGalleryAndCameraAreStoredAndShownAgain() throws Exception {
        byte[] drawn = image("png"), shot = image("jpg");
        // the gallery gives a content Uri without a file name extension, and the picture's type
        Uri picked = Uri.parse("content://gallery/images/1");
        // The provider answers only getType, so the app must take the file extension from the MIME
        // type. That is how the picture lands in the cache as 1.png.
        ShadowContentResolver.registerProviderInternal("gallery", new ContentProvider() {
            public boolean onCreate() { return true; }
            public String getType(Uri uri) { return "image/png"; }
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
            public Uri insert(Uri uri, ContentValues values) { return null; }
            public int delete(Uri uri, String selection, String[] args) { return 0; }
            public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(drawn));
        File picture = new File(app.getCacheDir(), "1.png");
        NoteActivity note = open("parent", "0");
        click(note, R.id.action_insert_image);
        click(note, R.id.action_album);
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(note).peekNextStartedActivity().getAction());
        result(note, new Intent().setData(picked));
        assertEquals("javascript:RE.insertImage('file://" + picture.getPath() + "', '', '0');", last());
        // a file whose name has an apostrophe keeps the script whole
        File named = new File(app.getCacheDir(), "Ann's.png");
        Files.write(named.toPath(), drawn);
        click(note, R.id.action_album);
        result(note, new Intent().setData(Uri.fromFile(named)));
        // A file Uri is used at its own path, and the apostrophe is escaped with a backslash so
        // the script string stays whole.
        assertEquals("javascript:RE.insertImage('file://" + app.getCacheDir() + "/Ann\\'s.png', '', '0');", last());

        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.name = "Shoot";
        camera.activityInfo.applicationInfo = new ApplicationInfo();
        camera.activityInfo.packageName = camera.activityInfo.applicationInfo.packageName = "camera";
        // A fake camera app resolves IMAGE_CAPTURE, so the take button finds an app to start.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        click(note, R.id.action_take);
        assertEquals(Manifest.permission.CAMERA, shadowOf(note).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Delivers the grant as the system would, once the shadow grant above makes the permission
        // check pass.
        note.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent shoot = shadowOf(note).getNextStartedActivity();
        // The camera writes to the EXTRA_OUTPUT Uri, so the test places the shot's bytes there.
        // The result itself carries no data.
        Uri output = shoot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(app.getContentResolver()).registerInputStream(output, new ByteArrayInputStream(shot));
        shadowOf(note).receiveResult(shoot, Activity.RESULT_OK, null);
        // Pulls the stored shot's path out of the last insertImage script.
        String shotPath = last().replaceAll(".*'file://([^']+)'.*", "$1");
        // Both img tags must appear in the page HTML for the save to store both pictures.
        answer(note, "re-callback", "<p>Look</p><img src=\"file://" + picture.getPath() + "\" alt=\"\"><img src=\"file://" + shotPath + "\"><innertext>Look");
        // A shot given up leaves no empty picture in the gallery.
        click(note, R.id.action_take);
        Intent cancelled = shadowOf(note).getNextStartedActivity();
        shadowOf(note).receiveResult(cancelled, Activity.RESULT_CANCELED, null);
        // A cancelled shot deletes the output Uri it had reserved.
        assertTrue(shadowOf(app.getContentResolver()).getDeletedUris().contains(cancelled.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));

        click(note, R.id.lblSave);
        picture.delete();
        // The cache files are deleted, so the reader can only show the pictures by rebuilding them
        // from the stored body.
        new File(shotPath).delete();
        String id = new NoteDatabase(app).queryToText("select max(ROWID) from main");
        assertTrue(new NoteDatabase(app).readBody(id).contains("Content-Type: image/png"));
        NoteReadActivity read = Robolectric.buildActivity(NoteReadActivity.class, new Intent().putExtra("id", id)).setup().get();
        ShadowWebView.LoadDataWithBaseURL shown = shadowOf(read.webView).getLastLoadDataWithBaseURL();
        assertTrue(shown.baseUrl.startsWith("file:"));
        // find() walks the img sources in document order, the gallery picture first and then the
        // shot.
        Matcher images = Pattern.compile("src=\"file://([^\"]+)\"").matcher(shown.data);
        for (byte[] image : new byte[][]{drawn, shot}) {
            assertTrue(shown.data, images.find());
            assertArrayEquals(image, Files.readAllBytes(new File(images.group(1)).toPath()));
        }
    }

    @Test
    public void sharedTextBecomesANote() throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, "Link").putExtra(Intent.EXTRA_TEXT, "a < b\nnext");
        // MainActivity receives the ACTION_SEND intent and starts NoteActivity with the shared
        // subject and text.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, send).setup().get();
        NoteActivity note = open(shadowOf(main).getNextStartedActivity());
        assertEquals(View.VISIBLE, note.subjectInput.getVisibility());
        assertEquals(Color.GRAY, color(note, R.id.more_subject));
        // The text is HTML-escaped, its newline turned into <br>, and the result URL-encoded
        // before setHtml.
        assertTrue(Page.scripts.contains("javascript:RE.setHtml('" + URLEncoder.encode("a &lt; b<br>next", "UTF-8") + "');"));
        click(note, R.id.lblSave);
        // The body is stored as the raw shared text, newline included, and Parent defaults to 0.
        assertEquals("Link" + F + "a < b\nnext" + F + "0", new NoteDatabase(app).queryToText("select Subject,BodyText,Parent from main"));
    }
}
