/*
 * Holds helpers shared with the other editor tests, plus checks of the contacts tab and the
 * contact viewer. contact writes rows straight through SqliteContactStore, and query reads them
 * back with the store's separators turned into bars and newlines, so expected values are plain
 * strings. main and viewer build activities through their full lifecycle, while next and started
 * take the intents those activities start, which is how every navigation, call, mail and share is
 * checked. camera and png supply the permissions, the camera app and the pictures that the scan
 * and photo tests need.
 */
package com.telsanor.winpim;

import static android.Manifest.permission.CALL_PHONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import unnamed.ApiClient;
import unnamed.AppUtils;
import unnamed.CalendarStore;
import unnamed.ContactsFragment;
import unnamed.EventLoader;
import unnamed.NoteDatabase;
import unnamed.SqliteContactStore;
import unnamed.TaskDatabase;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactsTest {
    final Application app = RuntimeEnvironment.getApplication();

    /** Saves a contact from "Column=value" pairs and returns its ROWID. */
    static String contact(String... pairs) {
        String[] cols = new String[pairs.length], vals = new String[pairs.length];
        for (int i = 0; i < pairs.length; i++) {
            // The column is the text before the first '=' and the value everything after it,
            // wrapped in single quotes: "Parent=1" gives Parent and '1'.
            cols[i] = pairs[i].substring(0, pairs[i].indexOf('='));
            vals[i] = "'" + pairs[i].substring(pairs[i].indexOf('=') + 1) + "'";
        }
        return new SqliteContactStore(RuntimeEnvironment.getApplication()).saveRecord(cols, vals, null);
    }

    static String query(String sql) {
        // queryToText joins columns by separator 1 and rows by separator 0; turning these into "|"
        // and a newline lets results be compared as text.
        return new SqliteContactStore(RuntimeEnvironment.getApplication()).queryToText(sql).replace(AppUtils.getSeparator(1), "|").replace(AppUtils.getSeparator(0), "\n");
    }

    static MainActivity main(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static ContactReadActivity viewer(String id, String parent) {
        return Robolectric.buildActivity(ContactReadActivity.class, new Intent(RuntimeEnvironment.getApplication(), ContactReadActivity.class).putExtra("id", id).putExtra("parent", parent)).setup().get();
    }

    static Intent next(Activity a) {
        // Takes the next started intent off the queue, so each call consumes one; null when
        // nothing was started.
        return shadowOf(a).getNextStartedActivity();
    }

    static String started(Activity a) {
        Intent i = next(a);
        // Gives the short class name, or the action when there is no component, then the data URI,
        // or the extras when there is none: ".ContactActivity Bundle[{parent=0}]".
        return (i.getComponent() != null ? i.getComponent().getShortClassName() : i.getAction()) + " " + (i.getData() != null ? i.getData() : i.getExtras());
    }

    static TextView value(LinearLayout section, int row) {
        // Each child of a section is a row whose second child holds the shown value.
        return (TextView) ((LinearLayout) section.getChildAt(row)).getChildAt(1);
    }

    /**
     * The camera granted, storage refused as the system does from API 33 (shots and picks need it
     * only before API 29), and a camera app installed.
     */
    static void camera() {
        Application app = RuntimeEnvironment.getApplication();
        // Storage refused, so the shots go through paths that need no storage permission.
        shadowOf(app).denyPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        // Registering a match for ACTION_IMAGE_CAPTURE makes the capture intent resolvable.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    static byte[] png(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    static byte[] png(int color) {
        // A 30 by 20 picture of one colour, enough for a real image file.
        Bitmap bitmap = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return png(bitmap);
    }

    @Test
    public void tabListsTheGroupsContactsByNameAndOpensThem() {
        // Type 9 makes Friends a group rather than a listed contact; its returned ROWID becomes
        // the Parent of the members.
        String friends = contact("FullName=Friends", "Type=9");
        contact("FullName=Bob", "Parent=" + friends);
        contact("FullName=\u5f20\u4e09", "Parent=" + friends);
        contact("CompanyName=acme");
        // DeletedTime hides Gone, leaving three contacts under All contacts.
        contact("FullName=Gone", "Parent=" + friends, "DeletedTime=2024-01-01 00:00:00");
        MainActivity main = main(new Intent(app, MainActivity.class));
        ContactsFragment tab = main.contactsFragment;
        TextView info = main.findViewById(R.id.lblInfo);
        // Rows are sorted by index letter: acme under A, Bob under B and the other name under Z.
        assertEquals("All contacts (3) [A acme, B Bob, Z \u5f20\u4e09]", info.getText() + " " + tab.rows.stream().map(r -> r.get("letter") + " " + r.get("subject")).toList());
        tab.listView.requestFocusFromTouch();
        ((SideBar) tab.getView().findViewById(R.id.sideBar)).touchingLetterListener.onTouchingLetterChanged("Z");
        shadowOf(Looper.getMainLooper()).idle();
        // Touching Z on the side bar selects the first row under Z, position 2.
        assertEquals(2, tab.listView.getSelectedItemPosition());

        for (int row : new int[]{2, 1}) { // Friends, then No group
            // Each pass starts the group picker from the info label, picks a tree row and returns
            // the picker's own result to the tab, which then lists only that group.
            info.performClick();
            Intent pick = next(main);
            Groups groups = Robolectric.buildActivity(Groups.class, pick).setup().get();
            groups.treeList.performItemClick(null, row, row);
            shadowOf(main).receiveResult(pick, Activity.RESULT_OK, shadowOf(groups).getResultIntent());
            if (row == 2) assertEquals("Friends (2) [Bob, \u5f20\u4e09]", info.getText() + " " + tab.rows.stream().map(r -> r.get("subject")).toList());
            else assertEquals("No group (1) [acme]", info.getText() + " " + tab.rows.stream().map(r -> r.get("subject")).toList());
        }
        // With No group chosen, a new contact starts in parent 0.
        main.NewItem(null);
        assertEquals(".ContactActivity Bundle[{parent=0}]", started(main));
        tab.listView.performItemClick(null, 0, 0);
        Intent open = next(main);
        // Row 0 is acme, the fourth row saved, so its id is 4; the viewer gets parent -1 for No
        // group.
        assertEquals("ContactReadActivity 4 -1", open.getComponent().getShortClassName().substring(1) + " " + open.getStringExtra("id") + " " + open.getStringExtra("parent"));
        contact("FullName=Cy");
        // A result with parentnew -1 reloads the No group list, which now also holds Cy.
        shadowOf(main).receiveResult(open, Activity.RESULT_OK, new Intent().putExtra("parentnew", "-1"));
        assertEquals("No group (2)", info.getText().toString());
    }

    @Test
    public void viewerShowsTheContactAndStartsCallSmsMailWebMapAndShare() {
        String id = contact("FullName=Ann Lee", "CompanyName=Acme", "OfficeLocation=HQ", "JobTitle=Boss", "MobileTelephoneNumber=123",
                "EmailAddress=ann@acme.example", "BusinessHomePage=acme.example", "HomeAddressCity=Springfield", "HomeAddress=1 Main St", "Gender=1", "Note=likes tea");
        ContactReadActivity a = viewer(id, "0");
        TextView phone = value(a.phoneLayout, 0), address = value(a.addressLayout, 0);
        // Company and office join as "Acme - HQ", Gender 1 shows as Female, and the address puts
        // the street above "city, ".
        assertEquals("Ann Lee|Boss|Acme - HQ|likes tea|Female|1 Main St\nSpringfield, ", a.nameView.getText() + "|" + a.jobView.getText() + "|"
                + a.companyView.getText() + "|" + a.noteView.getText() + "|" + value(a.otherLayout, 0).getText() + "|" + address.getText());

        shadowOf(app).grantPermissions(CALL_PHONE);
        phone.performClick();
        // With CALL_PHONE granted, a tap dials at once.
        assertEquals(Intent.ACTION_CALL + " tel:123", started(a));
        // A long press by touch offers the menu and does not dial when the finger lifts.
        phone.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Idling past the long-press timeout lets the long press fire before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        phone.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(next(a));
        shadowOf(app).denyPermissions(CALL_PHONE);
        phone.performClick();
        // The request is answered as denied, so the tap falls back to ACTION_DIAL, which needs no
        // permission.
        a.onRequestPermissionsResult(1, new String[]{CALL_PHONE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Intent.ACTION_DIAL + " tel:123", started(a));
        phone.performLongClick();
        // Menu item 4 starts an SMS; item 5 copies the number to the clipboard.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(4, 0);
        assertEquals(Intent.ACTION_SENDTO + " smsto:123", started(a));
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(5, 0);
        assertEquals("123", ((ClipboardManager) app.getSystemService(ClipboardManager.class)).getPrimaryClip().getItemAt(0).getText());

        value(a.netLayout, 0).performClick();
        assertEquals(Intent.ACTION_SENDTO + " mailto:ann@acme.example", started(a));
        value(a.netLayout, 1).performClick();
        assertEquals(Intent.ACTION_VIEW + " http://acme.example", started(a));
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.google.android.apps.maps";
        // With the maps package installed, tapping the address starts a navigation URI.
        shadowOf(app.getPackageManager()).installPackage(maps);
        address.performClick();
        assertEquals(Intent.ACTION_VIEW + " google.navigation:q=1 Main St\nSpringfield, ", started(a));
        a.PopupMenu(null);
        // Share wraps the text in a chooser; the inner intent under EXTRA_INTENT holds one "Label:
        // value" line per filled field, in the order shown.
        assertEquals("Name: Ann Lee\nMobile: 123\nEmail: ann@acme.example\nHome city: Springfield\nHome address: 1 Main St\nCompany: Acme\nOffice: HQ\n"
                + "Job title: Boss\nWeb site: acme.example\nGender: Female\nNote: likes tea", next(a).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void viewerSharesItsQrCodeAndOpensEditPhotosAndLinkedItems() throws Exception {
        EventLoader files = new EventLoader(app);
        files.createTable();
        File picture = new File(app.getCacheDir(), "a.png");
        Files.write(picture.toPath(), png(0xff0000ff));
        // importFile returns an entry whose third piece, split at '?' and ',', is the key that
        // appears in the stored file path and the attachment URI.
        String entry = files.importFile(picture.getPath()), key = entry.split("[?,]")[2];
        // Photo takes the whole entry, Attachments only the part before '?'.
        String id = contact("FullName=Ann Lee", "UID=u7", "Photo=" + entry, "Attachments=" + entry.split("[?]")[0]);
        new CalendarStore(app).createTable();
        // The event and the task name the contact by its UID u7 in Contacts, which makes them
        // linked items.
        new CalendarStore(app).execute("insert into main (Start,End,Subject,Contacts) values ('2024-05-06 09:00','2024-05-06 10:00','Lunch','u7')");
        new TaskDatabase(app).createTable();
        new TaskDatabase(app).execute("insert into main (Subject,Contacts) values ('Call back','u7')");
        ContactReadActivity a = viewer(id, "3");

        a.PopupQRCode(null);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.cmdShare).performClick();
        Uri qr = next(a).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.telsanor.winpim.fileProvider", qr.getAuthority());
        // The shared PNG is found in the app's external pictures directory by the URI's last
        // segment; read back as a QR code it must give a vCard with the name.
        String vcard = ApiClient.recognizeImage(new File(a.getExternalFilesDir(Environment.DIRECTORY_PICTURES), qr.getLastPathSegment()).getPath());
        assertTrue(vcard, vcard.contains("\nFN:Ann Lee\n"));

        a.editButton.performClick();
        // Edit opens the editor on id 1 within the viewer's parent 3.
        assertEquals(".ContactActivity Bundle[{parent=3, id=1}]", started(a));
        a.ViewPhoto(null);
        assertEquals(".PhotoesActivity Bundle[{photo=" + files.getFilePath("/a.png", key, 0) + "}]", started(a));
        StringBuilder links = new StringBuilder();
        for (int i = 0; i < a.linksList.getCount(); i++) {
            a.linksList.performItemClick(null, i, i);
            links.append(started(a)).append("; ");
        }
        // Links are listed as events, then tasks, then attachments, the last opened through the
        // file provider by key and file name.
        assertEquals(".EventActivity Bundle[{id=1}]; .TaskActivity Bundle[{id=1}]; " + Intent.ACTION_VIEW + " content://com.telsanor.winpim.fileProvider/attachments/" + key + "/a.png; ", links.toString());

        // A linked item edited from another screen: the list is read again by the contact's UID.
        new NoteDatabase(app).execute("insert into main (Subject,Contacts) values ('Minutes','u7')");
        // An edit result makes the viewer reload the links; the new note now sits at position 2,
        // ahead of the attachment.
        a.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("edit", "1"));
        a.linksList.performItemClick(null, 2, 2);
        assertEquals(".NoteReadActivity Bundle[{id=1}]", started(a));
    }
}
