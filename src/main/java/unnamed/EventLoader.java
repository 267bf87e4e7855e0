/*
 * Stores attachment bytes as files under the app's files dir and indexes them by CRC32 in table
 * main, so identical content always maps to the same key and folder. importFile and toBase64 both
 * go through importData, which writes the file and the row and returns the entry string. readFile
 * finds the bytes again from a key, and loadItems turns entry lists into rows for display. The
 * transaction methods wrap the begin, mark and end sequence and must be called in that order.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;

import com.telsanor.winpim.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * The attachment store: table main (FileName, Modify, CRCID) in files.wpxa, and the files in the
 * app's files dir. An attachment entry is "name,size,key" (key = CRCID); lists join entries with "?".
 */
public class EventLoader extends SqliteStore {
    public EventLoader(Context context) {
        super(context, "files.wpxa");
    }

    public void createTable() {
        this.database.execSQL("CREATE TABLE if not exists main (FileName TEXT, Modify TEXT, CRCID TEXT)");
    }

    public void beginTransaction() {
        this.database.beginTransaction();
    }

    /**
     * Only marks the open transaction successful; endTransaction must still follow, and ending
     * without this mark rolls the changes back.
     */
    public void commitTransaction() {
        this.database.setTransactionSuccessful();
    }

    public void endTransaction() {
        this.database.endTransaction();
    }

    /**
     * Adds a row (icon, subject, time_loc, id) per entry of the "?" list, id "f_" + entry; with
     * asList a list of several entries makes one row instead, id "l_" + list.
     */
    public void loadItems(List<Map<String, Object>> list, String attachments, boolean asList) {
        // A null or empty list adds no rows.
        if (attachments == null || attachments.length() == 0) return;
        // ? is a regex quantifier, so it is matched as a character class.
        String[] entries = attachments.split("[?]");
        // With asList, a list of one entry falls through and gets an f_ row like any single entry.
        if (asList && entries.length > 1) {
            String names = "";
            int size = 0;
            for (String entry : entries) {
                // The -1 limit keeps empty trailing fields; each entry still needs a comma,
                // because items[1] is read.
                String[] items = entry.split(",", -1);
                names = new AppUtils().appendItem(names, items[0].replaceFirst("^/", ""), "; ");
                size += new AppUtils().toInt(items[1]);
            }
            // E.g. "/a.jpg,2048,k1?/b.pdf,1024,k2" gives one row naming a.jpg and b.pdf, size 3072
            // shown as "3 K", and id "l_" plus the whole list.
            list.add(row(names, size, "l_" + attachments));
            return;
        }
        for (String entry : entries) {
            String[] items = entry.split(",", -1);
            list.add(row(items[0].replaceFirst("^/", ""), new AppUtils().toInt(items[1]), "f_" + entry));
        }
    }

    private static Map<String, Object> row(String subject, int size, String id) {
        Map<String, Object> row = new HashMap<String, Object>();
        row.put("icon", R.drawable.attachment);
        row.put("subject", subject);
        // Whole kilobytes rounded down: 1500 bytes shows "1 K", and anything under 1024 bytes
        // shows "0 K".
        row.put("time_loc", (size / 1024) + " K");
        row.put("id", id);
        return row;
    }

    /** Where the file of an entry is kept: files/attachments/key/name. */
    public String getFilePath(String name, String key, int size) {
        // Only the last path element of name is used, so "/photo.jpg" lands in
        // attachments/<key>/photo.jpg.
        return new File(this.context.getFilesDir(), "attachments/" + key + "/" + new File(name).getName()).getPath();
    }

    /** Stores a copy of the file and returns its Photo entry "/name,size,key?modify". */
    public String importFile(String path) {
        File file = new File(path);
        byte[] data;
        // If the file cannot be read, the method returns "" and stores nothing.
        try (InputStream in = new FileInputStream(file)) {
            data = AppUtils.readAll(in);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        return importData("/" + file.getName(), new Date(file.lastModified()), data);
    }

    /** Stores a contact photo's bytes (from the phone or a vCard) and returns its Photo entry. */
    public String toBase64(byte[] data) {
        return importData("/photo.jpg", new Date(), data);
    }

    /**
     * The key is the CRC32 of the bytes, so the same bytes always give the same key. The result
     * looks like "/a.jpg,2048,<key>?<modify>", with modify in yyyy-MM-dd HH:mm:ss.
     */
    private String importData(String name, Date modified, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        // Hex without leading zeros, so a key may have fewer than eight digits.
        String key = Long.toHexString(crc.getValue());
        // Formatted in the device's default time zone.
        String modify = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(modified);
        writeFile(name, modify, key, data);
        return name + "," + data.length + "," + key + "?" + modify;
    }

    /** The bytes of the file with this CRCID, or null. */
    public byte[] readFile(String crc) {
        // If several rows carry the key, only the first row's name is used.
        try (Cursor cursor = this.database.rawQuery("select FileName from main where CRCID=?", new String[]{crc})) {
            if (!cursor.moveToFirst()) return null;
            // Looks the file up at the same attachments/<key>/<name> path that writeFile used.
            try (InputStream in = new FileInputStream(getFilePath(cursor.getString(0), crc, 0))) {
                return AppUtils.readAll(in);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void writeFile(String name, String modify, String crc, byte[] data) {
        File file = new File(getFilePath(name, crc, data.length));
        // Creates attachments/<key> before writing; mkdirs does nothing when the folder already
        // exists.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (Exception e) {
            e.printStackTrace();
            // A failed write leaves the table unchanged.
            return;
        }
        // Deleting before inserting keeps one row per CRCID; writing the same bytes under a new
        // name makes the row point at the new name.
        this.database.execSQL("delete from main where CRCID=?", new Object[]{crc});
        this.database.execSQL("insert into main (FileName, Modify, CRCID) values (?,?,?)", new Object[]{name, modify, crc});
    }
}
