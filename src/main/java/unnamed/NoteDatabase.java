/*
 * Owns the notes database: table Main holds note and group rows, and table Body holds formatted
 * bodies under the same ROWID. Bodies go in through buildHtmlMime or toMime, which base64-encode
 * every part. They come out through parseBody, which extracts the HTML and, unless references are
 * kept, writes embedded images to cache files. Those files, and the scaled copies from
 * saveAttachment, are tracked in attachments until deleteAttachments removes them. parseBody also
 * records the HTML charset for getCharset, and the list helpers turn live rows into the maps that
 * note lists show.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.Display;

import com.telsanor.winpim.R;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Notes in their own database. Table main is read by position: 1 Subject, 2 BodyText (plain text),
 * 8 Type (3 note, 9 group), 9 Parent, 11 Categories, 12 DeletedTime, 13 MODIFYTIME, 14 CREATETIME,
 * 19 UID, 20 Date (diary day), 21 Tag, 22 Contacts. The formatted body is kept apart, in table Body,
 * as a MIME multipart/related text: the HTML first, then each image with a Content-ID that the
 * HTML names as cid:.
 */
public class NoteDatabase extends SqliteStore {
    public AppUtils utils;
    /**
     * Set by each parseBody call that meets an HTML part; otherwise it keeps its last value.
     */
    public String charset = "utf-8";
    /**
     * Captures the boundary value with or without quotes, e.g. boundary="part_1f" gives part_1f.
     */
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";\\r\\n]+)");
    /** Image files made by saveAttachment and parseBody, removed by deleteAttachments. */
    public List<File> attachments = new ArrayList<File>();

    public NoteDatabase(Context context) {
        super(context, "notes.wpxa");
        this.utils = new AppUtils();
        // Creating the tables here lets every other method assume that they exist.
        createTable();
    }

    public void createTable() {
        String sql = "CREATE TABLE if not exists Main (ROWID INTEGER PRIMARY KEY, ";
        // The column order fixes the read positions listed above; a new column placed in between
        // would shift them.
        sql = sql + "Subject TEXT, BodyText TEXT, EventFile TEXT, Attachments TEXT, Style INTEGER, SortValue FLOAT, Importance INTEGER NOT NULL DEFAULT '1', Type Integer NOT NULL DEFAULT '0', Parent INTEGER NOT NULL DEFAULT '0', MapList TEXT, ";
        sql = sql + "Categories TEXT NOT NULL DEFAULT '', DeletedTime TEXT NOT NULL DEFAULT '', MODIFYTIME DATETIME, CREATETIME DATETIME, CREATOR TEXT, MODIFIER TEXT, READACCESS TEXT NOT NULL DEFAULT '', MODIFYACCESS TEXT NOT NULL DEFAULT '', UID TEXT, ";
        sql = sql + "Date TEXT NOT NULL DEFAULT '', Tag TEXT NOT NULL DEFAULT '', Contacts TEXT)";
        this.database.execSQL(sql);
        // Body rows share their ROWID with their Main rows.
        this.database.execSQL("CREATE TABLE if not exists Body (ROWID INTEGER PRIMARY KEY, Body TEXT)");
    }

    public void beginTransactions() {
        this.database.beginTransaction();
    }

    public void commitTransactions() {
        this.database.setTransactionSuccessful();
    }

    public void endTransactions() {
        this.database.endTransaction();
    }

    public void markDeleted(String rowId) {
        // A non-empty DeletedTime hides the note, because the list queries keep only
        // DeletedTime=''; the row itself stays.
        this.database.execSQL("update main set DeletedTime=? where ROWID=?",
                new Object[]{this.utils.formatDate(new Date(System.currentTimeMillis()), "yyyy-MM-dd HH:mm:ss"), rowId});
    }

    /** isNew is not needed: the body of the row is written whether or not one existed. */
    public void writeBody(String body, String rowId, boolean isNew) {
        // Replaces by primary key, so a second write for a ROWID overwrites the first.
        this.database.execSQL("insert or replace into Body (ROWID, Body) values (?, ?)", new Object[]{rowId, body});
    }

    public String readBody(String rowId) {
        Cursor cursor = this.database.rawQuery("select Body from Body where ROWID=?", new String[]{rowId});
        // A missing row or a NULL body gives "" rather than null.
        String body = (cursor.moveToFirst() && !cursor.isNull(0)) ? cursor.getString(0) : "";
        cursor.close();
        return body;
    }

    /**
     * Packs HTML into the stored MIME form. wholePage wraps a body fragment into a page; with
     * embedImages every file:// image is packed in and named by its cid: instead.
     */
    public String buildHtmlMime(String html, boolean wholePage, boolean embedImages) {
        if (wholePage)
            html = "<html><head><meta charset=\"utf-8\"></head><body>" + html + "</body></html>";
        // The underscore cannot occur in base64 text, and every part is base64, so the boundary
        // never collides with content.
        String boundary = "part_" + Long.toHexString(System.nanoTime());
        StringBuilder images = new StringBuilder();
        if (embedImages) {
            // The backreference \1 requires the closing quote to match the opening one; group 2 is
            // the file path.
            Matcher matcher = Pattern.compile("src=([\"'])file://([^\"']+)\\1").matcher(html);
            StringBuffer sb = new StringBuffer();
            for (int n = 0; matcher.find(); n++) {
                File file = new File(matcher.group(2));
                // The index keeps cids unique, e.g. the third image, my pic.png, gets
                // img2_my_pic.png.
                String cid = "img" + n + "_" + file.getName().replaceAll("[^\\w.]", "_");
                try {
                    // The content type is guessed from the file extension.
                    images.append(part(boundary, URLConnection.guessContentTypeFromName(file.getName()), cid, Files.readAllBytes(file.toPath())));
                    matcher.appendReplacement(sb, Matcher.quoteReplacement("src=" + matcher.group(1) + "cid:" + cid + matcher.group(1)));
                } catch (java.io.IOException e) {
                    matcher.appendReplacement(sb, Matcher.quoteReplacement(matcher.group()));
                }
            }
            matcher.appendTail(sb);
            html = sb.toString();
        }
        return pack(boundary, html, images.toString());
    }

    private String pack(String boundary, String html, String images) {
        // Layout: the MIME headers, then the HTML part, then the image parts, then the closing
        // boundary with a trailing --.
        return "MIME-Version: 1.0\r\nContent-Type: multipart/related; boundary=\"" + boundary + "\"; type=\"text/html\"\r\n\r\n"
                + part(boundary, "text/html; charset=\"utf-8\"", null, html.getBytes(StandardCharsets.UTF_8)) + images + "--" + boundary + "--\r\n";
    }

    private String part(String boundary, String type, String cid, byte[] data) {
        // Base64.DEFAULT breaks the text into lines; the Content-ID line appears only for images.
        return "--" + boundary + "\r\nContent-Type: " + type + "\r\nContent-Transfer-Encoding: base64\r\n"
                + ((cid == null) ? "" : "Content-ID: <" + cid + ">\r\n") + "\r\n" + Base64.encodeToString(data, Base64.DEFAULT) + "\r\n";
    }

    /** The parts of a stored MIME body, each as {headers in lower case, content}; null when it is not MIME. */
    private List<String[]> parts(String body) {
        Matcher matcher = BOUNDARY.matcher(body);
        if (!matcher.find())
            return null;
        List<String[]> list = new ArrayList<String[]>();
        // Chunk 0 is the top-level header block and is skipped; the closing "--" chunk has no
        // blank line, so it fails the pair check below.
        String[] chunks = body.split("\r?\n--" + Pattern.quote(matcher.group(1)));
        for (int i = 1; i < chunks.length; i++) {
            // Headers end at the first blank line; limit 2 keeps blank lines inside the content.
            String[] pair = chunks[i].split("\r?\n\r?\n", 2);
            if (pair.length == 2)
                list.add(new String[]{pair[0].toLowerCase(), pair[1]});
        }
        return list;
    }

    /**
     * The HTML of a stored body. keepReferences leaves the images as cid: references (for the
     * server); otherwise each is written to a file and named by its file:// path.
     */
    public String parseBody(String body, boolean keepReferences) {
        List<String[]> list = parts(body);
        // A non-MIME body is returned unchanged, as plain HTML or text.
        if (list == null)
            return body;
        String html = "";
        Map<String, String> files = new HashMap<String, String>();
        for (String[] pair : list) {
            // parts lower-cased the headers, so these literal checks are written in lower case.
            boolean base64 = pair[0].contains("content-transfer-encoding: base64");
            byte[] data = base64 ? Base64.decode(pair[1], Base64.DEFAULT) : null;
            Matcher cid = Pattern.compile("content-id: *<([^>]+)>").matcher(pair[0]);
            if (pair[0].contains("content-type: text/html")) {
                Matcher set = Pattern.compile("charset=\"?([\\w-]+)").matcher(pair[0]);
                // A missing charset parameter resets the charset to utf-8.
                this.charset = set.find() ? set.group(1) : "utf-8";
                // Without base64 the HTML is taken as written.
                html = base64 ? new String(data, java.nio.charset.Charset.forName(this.charset)) : pair[1];
            } else if (cid.find() && base64 && !keepReferences) {
                try {
                    // The extension is whatever follows the last dot of the cid, e.g. img0_a.png
                    // gives .png.
                    File file = File.createTempFile("note", "." + cid.group(1).replaceAll(".*\\.", ""), this.context.getCacheDir());
                    FileOutputStream out = new FileOutputStream(file);
                    out.write(data);
                    out.close();
                    this.attachments.add(file);
                    files.put(cid.group(1), file.getPath());
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Content-IDs were read in lower case, so the references are matched without case.
        for (Map.Entry<String, String> entry : files.entrySet())
            html = html.replaceAll("(?i)cid:" + Pattern.quote(entry.getKey()), Matcher.quoteReplacement("file://" + entry.getValue()));
        return html;
    }

    /** The charset of the HTML that parseBody read last. */
    public String getCharset() {
        return this.charset;
    }

    /** The stored body with its HTML replaced by html (a body fragment); its images are kept. */
    public String toMime(String document, String html) {
        Matcher matcher = BOUNDARY.matcher(document);
        // A non-MIME stored document gives a fresh MIME body without images.
        if (!matcher.find())
            return buildHtmlMime(html, true, false);
        // A new boundary is made, so the kept image chunks are re-delimited below.
        String boundary = "part_" + Long.toHexString(System.nanoTime());
        StringBuilder images = new StringBuilder();
        // Only chunks with a Content-ID survive, which drops the header block, the old HTML part
        // and the closing chunk.
        for (String chunk : document.split("\r?\n--" + Pattern.quote(matcher.group(1))))
            if (chunk.toLowerCase().contains("content-id:"))
                images.append("--").append(boundary).append(chunk).append("\r\n");
        return pack(boundary, "<html><head><meta charset=\"utf-8\"></head><body>" + html + "</body></html>", images.toString());
    }

    /** A picked image wider than the display is scaled to its width into a new file; else the path is kept. */
    public String saveAttachment(String path, Display display) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Only the image size is read; no pixels are decoded.
        BitmapFactory.decodeFile(path, options);
        int width = display.getWidth();
        // Images no wider than the display keep their path, and so do files that cannot be
        // decoded, whose outWidth is -1.
        if (options.outWidth <= width)
            return path;
        try {
            // The height keeps the aspect ratio: a 4000x3000 image on a 1080-wide display becomes
            // 1080x810.
            Bitmap bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(path), width, options.outHeight * width / options.outWidth, true);
            File file = File.createTempFile("note", ".jpg", this.context.getCacheDir());
            FileOutputStream out = new FileOutputStream(file);
            // The image is always re-encoded as JPEG at quality 90, matching the .jpg name.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            this.attachments.add(file);
            return file.getPath();
        } catch (java.io.IOException e) {
            e.printStackTrace();
            return path;
        }
    }

    public void deleteAttachments() {
        // Deletes every tracked cache file and then forgets them, so a second call does nothing.
        for (File file : this.attachments)
            file.delete();
        this.attachments.clear();
    }

    /** Adds the live notes matching where as list rows, id "n_"+ROWID. */
    public void fillNoteList(List<Map<String, Object>> list, String where) {
        // Group rows (Type 9) and deleted notes are left out, and the most recently modified note
        // comes first.
        Cursor cursor = this.database.rawQuery("select ROWID,ifnull(Subject,''),ifnull(BodyText,''),ifnull(MODIFYTIME,'') from main where DeletedTime='' and Type<>9 and " + where + " order by MODIFYTIME desc", null);
        while (cursor.moveToNext()) {
            Map<String, Object> row = new HashMap<String, Object>();
            row.put("icon", R.drawable.note_normal);
            row.put("subject", this.utils.getTitle(cursor.getString(1), cursor.getString(2)));
            row.put("time_loc", cursor.getString(3));
            row.put("id", "n_" + cursor.getString(0));
            list.add(row);
        }
        cursor.close();
    }

    /** Diary notes are left out of the group counts unless the notes option "sort_diary" is off. */
    public boolean isDiaryHidden() {
        // Defaults to true when the option was never set.
        return this.context.getSharedPreferences("note", Context.MODE_PRIVATE).getBoolean("sort_diary", true);
    }

    /** A list of tags split by commas or semicolons, trimmed, without empty items, joined by ", ". */
    public String normalizeTags(String text) {
        // Example: " a;b,, c " gives "a, b, c".
        String result = "";
        for (String item : text.split("[,;]"))
            if (item.trim().length() > 0)
                result = result + (result.length() > 0 ? ", " : "") + item.trim();
        return result;
    }
}
