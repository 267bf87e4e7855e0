/*
 * Drives the contact editor in a simulated Android runtime and checks what it writes to the
 * contacts table. Each test builds a ContactActivity through editor, adds rows from the add-label
 * popup menus, finds their fields by caption with row, and saves. The stored columns are then read
 * back as one "|"-joined line through SAVED and ContactsTest.query. The scan tests go through
 * scanned, which prepares the camera and feeds a picture back as the shot result, so the editor
 * reads it as a QR code or sends it to an OCR server whose address ocrAt writes into the settings.
 */
package com.telsanor.winpim;

import static com.telsanor.winpim.ContactsTest.next;
import static com.telsanor.winpim.ContactsTest.query;
import static com.telsanor.winpim.ShellTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import stubs.OcrServer;
import unnamed.ApiClient;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactEditTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Thirteen columns give thirteen fields joined by twelve bars; the last, DeletedTime, stays
     * empty until the contact is deleted.
     */
    static final String SAVED = "select FullName,CompanyName,MobileTelephoneNumber,JobTitle,HomeAddressState,HomeAddressCity,HomeAddressPostalCode,EmailAddress,Gender,Birthday,CustomField7,Parent,DeletedTime from main";

    /**
     * A null id opens the editor on a new contact, otherwise on the stored one; the parent extra
     * is always set.
     */
    ContactActivity editor(String id, String parent) {
        Intent intent = new Intent(app, ContactActivity.class).putExtra("parent", parent);
        return Robolectric.buildActivity(ContactActivity.class, id == null ? intent : intent.putExtra("id", id)).setup().get();
    }

    /** Clicks an add label and picks the menu item. */
    static void add(ContactActivity a, int label, int item) {
        a.findViewById(label).performClick();
        // The item is picked by its menu identifier on the popup the click has just opened, so the
        // click must come first.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
    }

    /** The editor of the row whose caption (tag) is caption. */
    static View row(LinearLayout layout, String caption) {
        // Searches depth first: a child LinearLayout is a row when its first child carries the
        // caption as tag, and its second child is returned; otherwise the search goes inside it,
        // ending in null when no row matches.
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (!(layout.getChildAt(i) instanceof LinearLayout)) continue;
            LinearLayout r = (LinearLayout) layout.getChildAt(i);
            if (caption.equals(r.getChildAt(0).getTag())) return r.getChildAt(1);
            View inner = row(r, caption);
            if (inner != null) return inner;
        }
        return null;
    }

    static void datePicker(View field, int button, int year, int month, int day) {
        field.performClick();
        android.app.DatePickerDialog d = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero based, as the dialog takes it, so 4 gives "-05-" in the field.
        d.updateDate(year, month, day);
        d.getButton(button).performClick();
        // The looper is run so the button's listener has updated the field before the caller reads
        // it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A card picture: "Label: value" lines in a large plain font, as a PNG. */
    static byte[] card(String... lines) throws Exception {
        // Set before any AWT call so the image is drawn without a display.
        System.setProperty("java.awt.headless", "true");
        // Each line gets 80 pixels plus 60 below; four lines give a 1000 by 380 image with
        // baselines at 80, 160, 240 and 320.
        BufferedImage image = new BufferedImage(1000, 80 * lines.length + 60, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 40));
        for (int i = 0; i < lines.length; i++) g.drawString(lines[i], 40, 80 * (i + 1));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A new contact in group 3 whose scan label was clicked and whose camera gave the picture. */
    ContactActivity scanned(byte[] picture) {
        // Camera granted and a camera app resolvable, so the scan click can start a capture.
        ContactsTest.camera();
        ContactActivity a = editor(null, "3");
        // On a new contact this view works as the scan label; its click starts the capture intent
        // that next takes.
        a.deleteView.performClick();
        Intent shot = next(a);
        // The picture must be registered under photoUri before the result arrives, since the
        // editor reads the shot from that URI.
        shadowOf(app.getContentResolver()).registerInputStream(a.photoUri, new ByteArrayInputStream(picture));
        shadowOf(a).receiveResult(shot, Activity.RESULT_OK, null);
        return a;
    }

    void ocrAt(HttpServer ocr, String path) {
        // commit writes the address before the editor reads it; the port is the one the running
        // server reports.
        app.getSharedPreferences("settings", 0).edit().putString("ocrurl", "http://127.0.0.1:" + ocr.getAddress().getPort() + path).commit();
    }

    @Test
    public void newContactWithEveryKindOfRowIsSavedReopenedAndDeleted() {
        ContactActivity a = editor(null, "3");
        a.nameEdit.setText("Ann Lee");
        add(a, R.id.lblAddPhone, 1);
        ((EditText) row(a.phoneLayout, "Mobile")).setText("123");
        add(a, R.id.lblAddAddress, 2);
        ((EditText) row(a.addressLayout, "Home postcode")).setText("100080");
        // Only the postcode was typed; the state and city were filled in from it.
        assertEquals("\u5317\u4eac\u5e02 \u6d77\u6dc0\u533a", ((EditText) row(a.addressLayout, "Home state")).getText() + " " + ((EditText) row(a.addressLayout, "Home city")).getText());
        add(a, R.id.lblAddNet, 1);
        ((EditText) row(a.netLayout, "Email")).setText("ann@x.example");
        add(a, R.id.lblAddOther, 1);
        a.jobTitleEdit.setText("Boss");
        add(a, R.id.lblAddOther, 7);
        ((Spinner) row(a.otherLayout, "Gender")).setSelection(2);
        add(a, R.id.lblAddOther, 8);
        EditText birthday = (EditText) row(a.otherLayout, "Birthday");
        // Positive stores yyyy-MM-dd with a one-based month: 1990, 4, 17 gives 1990-05-17.
        datePicker(birthday, DialogInterface.BUTTON_POSITIVE, 1990, 4, 17);
        assertEquals("1990-05-17", birthday.getText().toString());
        // The negative button clears the field.
        datePicker(birthday, DialogInterface.BUTTON_NEGATIVE, 1990, 4, 17);
        assertEquals("", birthday.getText().toString());
        datePicker(birthday, DialogInterface.BUTTON_POSITIVE, 1991, 0, 2);
        add(a, R.id.lblAddCustom, 8);
        ((EditText) row(a.customLayout, "Custom 7")).setText("c7");
        a.saveView.performClick();
        // The result carries the new ROWID 1 and group 3.
        assertEquals(Activity.RESULT_OK + " Bundle[{newid=1, parentnew=3}]", shadowOf(a).getResultCode() + " " + shadowOf(a).getResultIntent().getExtras());
        // Gender is the spinner position 2, CompanyName is empty, Parent is 3 and DeletedTime
        // empty.
        String saved = "Ann Lee||123|Boss|\u5317\u4eac\u5e02|\u6d77\u6dc0\u533a|100080|ann@x.example|2|1991-01-02|c7|3|";
        assertEquals(saved, query(SAVED));

        // Reopened, every row is shown again and a save keeps it.
        editor("1", "3").saveView.performClick();
        // A save with no changes writes the same row, so every kind of row was loaded back.
        assertEquals(saved, query(SAVED));

        ContactActivity b = editor("1", "3");
        b.deleteView.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bundle[{newid=1, deleted=1, parentnew=3}]", shadowOf(b).getResultIntent().getExtras().toString());
        // Deletion sets DeletedTime, so the line no longer ends in an empty field.
        assertFalse(query(SAVED).endsWith("|"));
    }

    @Test
    public void aContactNeedsANameOrCompanyAndASavedNameIsWarned() {
        ContactsTest.contact("FullName=Ann Lee");
        ContactActivity a = editor(null, "0");
        // Neither name nor company is set, so saving is refused with a toast and the activity
        // stays open.
        a.saveView.performClick();
        assertEquals("Enter a name or a company.", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        a.nameEdit.setText("Ann Lee");
        // The duplicate check runs when the name field loses focus, so the listener is called with
        // hasFocus false.
        a.nameEdit.getOnFocusChangeListener().onFocusChange(a.nameEdit, false);
        assertEquals("Name Ann Lee is already saved.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scannedQrCodeFillsTheNewContactInItsGroup() throws Exception {
        ContactActivity a = scanned(ContactsTest.png(ApiClient.createQrBitmap("BEGIN:VCARD\nVERSION:3.0\nFN:Bob Stone\nORG:Stone Ltd\nTEL;CELL:555\nEND:VCARD", 300)));
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Card read. Check the fields and save.", ShadowToast.getTextOfLatestToast());
        a.saveView.performClick();
        // Name, company and mobile come from the vCard; Gender 0 and Parent 3 are the new
        // contact's defaults.
        assertEquals("Bob Stone|Stone Ltd|555||||||0|||3|", query(SAVED));
    }

    @Test
    public void cardWithoutQrCodeIsCroppedAndReadByTheOcrService() throws Exception {
        // Started on port 0; ocrAt reads the port actually bound.
        HttpServer ocr = OcrServer.start(0, "YOUR_APP_KEY");
        ocrAt(ocr, "/fcgi-bin/ocr/ocr_bcocr");
        byte[] card = card("Name: Ann Lee", "Mobile: 13800138000", "Company: Acme Trading", "Title: Manager");
        ContactActivity a = scanned(card);
        // With no QR code in the picture the editor asks for a crop; the test waits until that
        // intent is started.
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent crop = next(a);
        assertEquals("com.android.camera.action.CROP " + a.photoUri, crop.getAction() + " " + crop.getData());
        // No crop app runs, so the test writes the card to cropUri itself before returning the
        // result.
        Files.write(Paths.get(a.cropUri.getPath()), card);
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, null);
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        // Stopped only after the toast, when the request has been answered.
        ocr.stop(0);
        a.saveView.performClick();
        assertEquals("Ann Lee|Acme Trading|13800138000|Manager|||||0|||3|", query(SAVED));
    }

    @Test
    public void ocrErrorAnswersAreReported() throws Exception {
        HttpServer ocr = OcrServer.start(0, "ANOTHER_KEY");
        // The file goes straight to uploadForOcr as a path, skipping camera and crop.
        File card = new File(app.getCacheDir(), "card.png");
        Files.write(card.toPath(), card("Name: Ann Lee"));
        // A refused sign, then an address the service does not have.
        for (String path : new String[]{"/fcgi-bin/ocr/ocr_bcocr", "/ocr"}) {
            ocrAt(ocr, path);
            // Reset so the wait sees only this round's toast, not the previous one.
            ShadowToast.reset();
            editor(null, "0").uploadForOcr(card.getPath());
            await(() -> ShadowToast.getTextOfLatestToast() != null);
            // The path is the failure message, naming the answer that was not reported.
            assertEquals(path, "The card could not be read.", ShadowToast.getTextOfLatestToast());
        }
        ocr.stop(0);
    }
}
