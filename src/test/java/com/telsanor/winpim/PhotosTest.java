/*
 * Robolectric tests, run with native graphics so PNG bytes decode into real bitmaps, of the photo
 * grid opened from the contact viewer. Photos are added from the camera and a picker, reordered
 * and deleted through the long-press popup menu; then the grid's result intent is fed back to the
 * viewer and the Photo column is checked. The helpers lay the window out at a fixed size so grid
 * cells exist, and pick menu items by id. Contacts, viewers and PNG bytes come from ContactsTest
 * helpers.
 */
package com.telsanor.winpim;

import static com.telsanor.winpim.ContactsTest.next;
import static com.telsanor.winpim.ContactsTest.png;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotosTest {
    final Application app = RuntimeEnvironment.getApplication();

    /** The grid's cell i, laid out. */
    static View cell(PhotoesActivity p, int i) {
        // Grid children exist only after measure and layout, so the decor view is given an exact
        // 480 by 800 size first.
        View root = p.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        return p.photoGrid.getChildAt(i);
    }

    static void menu(PhotoesActivity p, int i, int item) {
        // The long-press listener is called directly with the laid-out cell, and then the item id
        // picks the menu entry.
        p.photoGrid.getOnItemLongClickListener().onItemLongClick(p.photoGrid, cell(p, i), i, i);
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
    }

    static List<String> photos(PhotoesActivity p) {
        // The adapter's list is the order the grid shows, the placeholder cell included.
        return ((PhotoesActivity.PhotoAdapter) p.photoGrid.getAdapter()).getPhotos();
    }

    @Test
    public void photosTakenAndPickedReachTheContact() throws Exception {
        ContactReadActivity viewer = ContactsTest.viewer(ContactsTest.contact("FullName=Ann Lee"), "0");
        viewer.ViewPhoto(null);
        Intent open = next(viewer);
        PhotoesActivity p = Robolectric.buildActivity(PhotoesActivity.class, open).setup().get();
        ContactsTest.camera();
        // Tapping the first cell opens the popup menu whose item 2 starts the camera.
        p.photoGrid.performItemClick(cell(p, 0), 0, 0);
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(2, 0);
        Intent shot = next(p);
        // The camera writes to the screen's own cameraImageUri, which is where the result is later
        // read from.
        assertEquals(p.cameraImageUri, shot.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT));
        // Reading that uri now yields red PNG bytes, standing for the camera's output.
        shadowOf(app.getContentResolver()).registerInputStream(p.cameraImageUri, new ByteArrayInputStream(png(0xffff0000)));
        // The result carries no data, since the picture is read from the output uri.
        shadowOf(p).receiveResult(shot, Activity.RESULT_OK, null);
        p.photoGrid.performItemClick(cell(p, 1), 1, 1);
        // Item 3 asks for an image through ACTION_GET_CONTENT.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(3, 0);
        Intent pick = next(p);
        assertEquals(Intent.ACTION_GET_CONTENT + " image/*", pick.getAction() + " " + pick.getType());
        File picked = new File(app.getCacheDir(), "picked.png");
        Files.write(picked.toPath(), png(0xff00ff00));
        // The picked file's uri comes back as the result data.
        shadowOf(p).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        String taken = photos(p).get(0), green = photos(p).get(1);
        // Item 4 moves cell 1 to the front; the add-photo placeholder stays last.
        menu(p, 1, 4); // set as head
        assertEquals(List.of(green, taken, "assets://addphoto.png"), photos(p));
        p.photoGrid.performItemClick(cell(p, 0), 0, 0);
        Intent full = next(p);
        // Tapping a photo opens the full-screen viewer at that position, with the whole list
        // passed along.
        assertEquals(SpaceImageDetailActivity.class.getName() + " 0 " + photos(p), full.getComponent().getClassName() + " " + full.getIntExtra("position", -1) + " " + full.getSerializableExtra("images"));
        Robolectric.buildActivity(SpaceImageDetailActivity.class, full).setup();
        p.Back(null);
        // The grid's result is delivered to the viewer as if the grid had returned.
        shadowOf(viewer).receiveResult(open, Activity.RESULT_OK, shadowOf(p).getResultIntent());

        String[] entries = ContactsTest.query("select Photo from main").split("[?]");
        // The stored Photo column holds four entries separated by "?".
        assertEquals(4, entries.length);
        // The viewer's head photo bitmap is 30 pixels wide.
        assertEquals(30, ((BitmapDrawable) viewer.photoView.getDrawable()).getBitmap().getWidth());
        viewer.ViewPhoto(null);
        open = next(viewer);
        p = Robolectric.buildActivity(PhotoesActivity.class, open).setup().get();
        menu(p, 0, 5); // delete the head
        p.Back(null);
        shadowOf(viewer).receiveResult(open, Activity.RESULT_OK, shadowOf(p).getResultIntent());
        // Deleting the head leaves only the last two stored entries, joined by "?".
        assertEquals(entries[2] + "?" + entries[3], ContactsTest.query("select Photo from main"));
    }

    @Test
    public void aShotSurvivesTheScreenBeingRecreatedWhileTheCameraIsOpen() {
        // The grid starts with one existing photo path.
        ActivityController<PhotoesActivity> c = Robolectric.buildActivity(PhotoesActivity.class, new Intent(app, PhotoesActivity.class).putExtra("photo", "/old.png")).setup();
        ContactsTest.camera();
        menu(c.get(), 0, 5); // delete the old photo
        menu(c.get(), 0, 2); // take one
        Intent shot = next(c.get());
        Uri uri = c.get().cameraImageUri;
        // recreate() destroys and rebuilds the activity, so the camera uri must survive through
        // saved state for the result to land.
        c.recreate();
        PhotoesActivity p = c.get();
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png(0xffff0000)));
        // The result is delivered to the new instance, which reads the image from the uri kept
        // across recreation.
        shadowOf(p).receiveResult(shot, Activity.RESULT_OK, null);
        p.Back(null);
        // The returned photo extra equals the first grid entry with its first 7 characters
        // dropped.
        assertEquals(photos(p).get(0).substring(7), shadowOf(p).getResultIntent().getStringExtra("photo"));
    }

    @Test
    public void photoOfAnOpenedVCardIsKeptForTheViewer() throws Exception {
        byte[] photo = png(0xff00ff00);
        File vcf = new File(app.getCacheDir(), "ann.vcf");
        // A version 3.0 vCard with the PNG embedded as base64 in its PHOTO line.
        Files.writeString(vcf.toPath(), "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Ann Lee\r\nPHOTO;ENCODING=b;TYPE=PNG:" + Base64.getEncoder().encodeToString(photo) + "\r\nEND:VCARD\r\n");
        // Opening the file with ACTION_VIEW makes the main screen start the contact editor, filled
        // from the card.
        MainActivity main = ContactsTest.main(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(vcf), "text/x-vcard"));
        ContactActivity editor = Robolectric.buildActivity(ContactActivity.class, next(main)).setup().get();
        assertEquals("Ann Lee", editor.nameEdit.getText().toString());
        editor.saveView.performClick();

        ContactReadActivity viewer = ContactsTest.viewer("1", "0");
        assertEquals(30, ((BitmapDrawable) viewer.photoView.getDrawable()).getBitmap().getWidth());
        viewer.ViewPhoto(null);
        // The viewer hands the grid a file path whose bytes are exactly the embedded PNG.
        assertArrayEquals(photo, Files.readAllBytes(Paths.get(next(viewer).getStringExtra("photo"))));
    }
}
