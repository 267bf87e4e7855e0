package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Toast;

import com.telsanor.winpim.MyApplication;
import com.telsanor.winpim.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;

/** Shared helpers: separators, numbers, dates, text, files, keys and small UI jobs. */
public class AppUtils {
    private static final String[] STORED_DATES = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
    private static long lastUid;

    /** The one-character string whose char code is n (0 rows, 1 fields, 9 values, 13 lists). */
    public static String getSeparator(int n) {
        return String.valueOf((char) n);
    }

    // ---- numbers and bits

    public int toInt(String s) {
        if (s == null) return 0;
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The number in a label such as "15 minutes", or -1 when it has no digits. */
    public int parseNumber(String s) {
        String digits = s == null ? "" : s.replaceAll("\\D", "");
        return digits.length() == 0 ? -1 : toInt(digits);
    }

    public boolean isNumeric(String s) {
        return s != null && s.matches("\\d+");
    }

    public long getContactId(String id) {
        try {
            return Long.parseLong(id);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** "customfield12" gives 12. */
    public int getCustomFieldIndex(String name) {
        return toInt(name.substring(name.indexOf("customfield") + 11));
    }

    public int setBit(int mask, int bit) {
        return mask | (1 << bit);
    }

    public boolean isBitSet(int mask, int bit) {
        return (mask & (1 << bit)) != 0;
    }

    public int hashBytes(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return (int) crc.getValue();
    }

    /** Four bytes, low byte first. */
    public static byte[] intToBytes(int n) {
        return new byte[]{(byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24)};
    }

    public static int toUnsigned(byte b) {
        return b & 0xFF;
    }

    // ---- text

    public String appendItem(String list, String item, String sep) {
        return list == null || list.length() == 0 ? item : list + sep + item;
    }

    public String join(String[] values, String sep) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) sb.append(sep);
            if (values[i] != null) sb.append(values[i]);
        }
        return sb.toString();
    }

    public int lastIndexOfFrom(String s, String sub, int from) {
        return s.lastIndexOf(sub, from);
    }

    public String lastChars(String s, int n) {
        return s.length() <= n ? s : s.substring(s.length() - n);
    }

    /** The subject, or the first line of the body when the subject is empty. */
    public String getTitle(String subject, String body) {
        if (subject != null && subject.trim().length() > 0) return subject;
        return body == null ? "" : body.trim().split("\n", 2)[0];
    }

    public static boolean isCjkName(String s) {
        return s != null && s.length() > 0 && s.charAt(0) >= '\u4e00' && s.charAt(0) <= '\u9fa5';
    }

    public static String plainText(String html) {
        return html == null ? "" : Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString().trim();
    }

    public String toHtml(String text) {
        return TextUtils.htmlEncode(text).replace("\r\n", "\n").replace("\n", "<br>");
    }

    /** The size 1..7 after "FONTSIZE" in the editor's state text, 4 when none follows. */
    public int parseFontSize(String state) {
        String rest = state.substring(state.indexOf("FONTSIZE") + 8).replaceAll("^\\D*", "");
        return rest.length() > 0 && rest.charAt(0) >= '1' && rest.charAt(0) <= '7' ? rest.charAt(0) - '0' : 4;
    }

    /** MD5 of the UTF-8 text as lower-case hex. */
    public String computeSign(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public String getString(byte[] data) {
        return data == null ? "" : new String(data, StandardCharsets.UTF_8);
    }

    public byte[] getBytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    public String newUid() {
        synchronized (AppUtils.class) {
            lastUid = Math.max(lastUid + 1, System.currentTimeMillis());
            return Long.toHexString(lastUid);
        }
    }

    // ---- dates

    /** A stored date (yyyy-MM-dd[ HH:mm[:ss]]), or null when none parses. */
    public Date parseDate(String s) {
        for (String pattern : STORED_DATES) {
            Date d = parseDate(s, pattern);
            if (d != null) return d;
        }
        return null;
    }

    /** The text in the pattern, with or without a " H:mm" time after it; null when it does not parse. */
    public Date parseDate(String s, String pattern) {
        if (s == null || s.trim().length() == 0) return null;
        for (String p : new String[]{pattern + " H:mm", pattern}) {
            ParsePosition pos = new ParsePosition(0);
            SimpleDateFormat f = new SimpleDateFormat(p);
            f.setLenient(false);
            Date d = f.parse(s.trim(), pos);
            if (d != null) return d;
        }
        return null;
    }

    public String formatDate(Date d, String pattern) {
        return d == null ? "" : new SimpleDateFormat(pattern).format(d);
    }

    /** Dates of this year in dateFormat, others in dayFormat. */
    public String formatDate(Date d, String dateFormat, String dayFormat, Context context) {
        if (d == null) return "";
        return formatDate(d, d.getYear() == new Date().getYear() ? dateFormat : dayFormat);
    }

    public String formatMonth(Date d) {
        return formatDate(d, android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), "yMMMM"));
    }

    public String weekdayName(Date d) {
        return formatDate(d, "EEE");
    }

    public String monthName(Date d) {
        return formatDate(d, "MMMM");
    }

    /** True for a whole-day date (time 00:00:00). */
    public boolean isDateSet(Date d) {
        return d != null && d.getHours() == 0 && d.getMinutes() == 0 && d.getSeconds() == 0;
    }

    /** The date of year, month (1-12) and day. */
    public Date toDate(int year, int month, int day) {
        return new Date(year - 1900, month - 1, day);
    }

    private static Calendar calendar(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        return c;
    }

    public Date addToField(int field, Date d, int amount) {
        Calendar c = calendar(d);
        c.add(field, amount);
        return c.getTime();
    }

    public Date addDays(Date d, int days) {
        return addToField(Calendar.DATE, d, days);
    }

    public Date addMinutes(Date d, int minutes) {
        return addToField(Calendar.MINUTE, d, minutes);
    }

    /** a - b in minutes. */
    public int dateDiff(Date a, Date b) {
        return (int) ((a.getTime() - b.getTime()) / 60000);
    }

    /** a - b in calendar days. */
    public int daysBetween(Date a, Date b) {
        return (int) Math.round((truncateToDay(a).getTime() - truncateToDay(b).getTime()) / 86400000.0);
    }

    public Date truncateToDay(Date d) {
        return d == null ? null : new Date(d.getYear(), d.getMonth(), d.getDate());
    }

    /** 0 for Monday to 6 for Sunday. */
    public int getDayOfWeek(Date d) {
        return (calendar(d).get(Calendar.DAY_OF_WEEK) + 5) % 7;
    }

    /** Which of the month's same weekdays the date is: 1 for days 1-7, 2 for 8-14, and so on. */
    public int getWeekOfMonth(Date d) {
        return (d.getDate() - 1) / 7 + 1;
    }

    public int getDaysInMonth(Date d) {
        return calendar(d).getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    public Date setDayOfMonth(Date d, int day) {
        Calendar c = calendar(d);
        c.set(Calendar.DAY_OF_MONTH, day);
        return c.getTime();
    }

    /** The last day of the date's month that falls on the weekday (0 Monday). */
    public Date lastWeekdayOfMonth(Date d, int dayOfWeek) {
        Date last = setDayOfMonth(d, getDaysInMonth(d));
        return addDays(last, -((getDayOfWeek(last) - dayOfWeek + 7) % 7));
    }

    // ---- locale

    public boolean isChineseLocale() {
        return Locale.getDefault().getLanguage().equals("zh");
    }

    /** Lunar dates are shown in a Chinese locale. */
    public boolean isLunarEnabled() {
        return isChineseLocale();
    }

    public boolean isPostcodeAutoFill() {
        return true;
    }

    // ---- stores

    /** Root and the ids of the live rows below it (groups or parent tasks), as a comma list. */
    public String getParentIds(DatabaseAccess db, int root, boolean groupsOnly) {
        String rows = db.queryToText("select ROWID,Parent,Type from main where DeletedTime=''");
        Map<String, List<String>> children = new HashMap<>();
        if (rows.length() > 0) {
            for (String row : rows.split(getSeparator(0), -1)) {
                String[] f = row.split(getSeparator(1), -1);
                if (groupsOnly && !f[2].equals("9")) continue;
                List<String> list = children.get(f[1]);
                if (list == null) children.put(f[1], list = new ArrayList<>());
                list.add(f[0]);
            }
        }
        List<String> ids = new ArrayList<>();
        ids.add("" + root);
        for (int i = 0; i < ids.size(); i++) {
            List<String> list = children.remove(ids.get(i));
            if (list != null) ids.addAll(list);
        }
        return TextUtils.join(",", ids);
    }

    /** The SQL condition for a search word: kind 1 contacts (every column of the store), 2 events, 3 tasks, 4 notes. */
    public String buildSearchClause(String keyword, int kind, DatabaseAccess store) {
        String like = " like '%" + keyword.replace("'", "''") + "%'";
        String[] columns = kind == 2 ? new String[]{"Subject", "Location", "Body"} : kind == 4 ? new String[]{"Subject", "BodyText", "Tag"} : new String[]{"Subject", "Body"};
        if (kind == 1) {
            List<String> names = new ArrayList<>();
            for (int i = 1; store.getColumnName(i).length() > 0; i++) names.add(store.getColumnName(i));
            columns = names.toArray(new String[0]);
        }
        return "(" + TextUtils.join(like + " or ", columns) + like + ")";
    }

    /** The settings XML from the text the server sent (from its first '<'). */
    public String decodeSettings(String text) {
        int i = text.indexOf('<');
        return i < 0 ? "" : text.substring(i);
    }

    /** The text of element key inside element section of the server settings, or def. */
    public String readSetting(Context context, String user, String section, String key, String def) {
        try {
            String xml = decodeSettings(context.getSharedPreferences("server", 0).getString("settings", ""));
            NodeList sections = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new java.io.ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getElementsByTagName(section);
            for (int i = 0; i < sections.getLength(); i++) {
                NodeList values = ((Element) sections.item(i)).getElementsByTagName(key);
                if (values.getLength() > 0) return values.item(0).getTextContent();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return def;
    }

    // ---- stored passwords

    /** The app's own key: made once at random and kept in its private preferences. */
    public String getKey() {
        SharedPreferences prefs = MyApplication.getContext().getSharedPreferences("key", Context.MODE_PRIVATE);
        String key = prefs.getString("key", "");
        if (key.length() == 0) {
            byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            key = Base64.encodeToString(bytes, Base64.NO_WRAP);
            prefs.edit().putString("key", key).commit();
        }
        return key;
    }

    public String encrypt(String key, String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.decode(key, Base64.NO_WRAP), "AES"));
            return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The plain text, or "" when the text was not encrypted with this key. */
    public String decrypt(String key, String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.decode(key, Base64.NO_WRAP), "AES"));
            return new String(cipher.doFinal(Base64.decode(text, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /** The stored (encrypted) password in the form the account login takes. */
    public String hashPassword(String key, String stored) {
        return decrypt(key, stored);
    }

    // ---- files

    public static boolean hasPermission(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public byte[] readFileBytes(String path) {
        try (InputStream in = new FileInputStream(path)) {
            return readAll(in);
        } catch (Exception e) {
            return null;
        }
    }

    /** A file of the app's assets. */
    public byte[] readFileBytes(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            return readAll(in);
        } catch (Exception e) {
            return new byte[0];
        }
    }

    public String readUriText(Uri uri, Context context) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** A readable file path for a file or content Uri; content without a file is copied to the cache. */
    public static String getPathFromUri(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) return uri.getPath();
        try (Cursor c = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null)) {
            if (c != null && c.moveToFirst() && c.getString(0) != null && new File(c.getString(0)).canRead())
                return c.getString(0);
        } catch (Exception e) {
            // no file column: copied below
        }
        // named with the extension of the Uri's type, so that the copy's type is known by its name
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(uri));
        File file = new File(context.getCacheDir(), uri.getLastPathSegment() + (extension == null ? "" : "." + extension));
        try (InputStream in = context.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            out.write(readAll(in));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file.getPath();
    }

    public String getCacheDirPath(Context context) {
        File dir = new File(context.getCacheDir(), "images");
        dir.mkdirs();
        return dir.getPath();
    }

    /** A JPEG copy in the image cache, scaled down to fit the display. */
    public String resizeImage(String path, Display display, Context context, int mode) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        int max = Math.max(display.getWidth(), display.getHeight());
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = 1;
        while (Math.max(opts.outWidth, opts.outHeight) / (opts.inSampleSize * 2) >= max) opts.inSampleSize *= 2;
        Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
        if (bitmap == null) return path;
        File file = new File(getCacheDirPath(context), System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            return path;
        }
        return file.getPath();
    }

    /** Opens an attachment entry "name,size,key" (the first of a "?" list) in a viewer app. */
    public void openAttachment(Activity activity, EventLoader loader, String entry) {
        String[] items = entry.split("[?]")[0].split(",", -1);
        File file = new File(loader.getFilePath(items[0], items[2], toInt(items[1])));
        String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString()).toLowerCase();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(FileProvider.getUriForFile(activity, "com.telsanor.winpim.fileProvider", file), type == null ? "*/*" : type);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    // ---- views

    public static int dpToPx(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /** Focuses the field and shows the keyboard. */
    public void configureTextInput(EditText field) {
        field.setFocusable(true);
        field.setFocusableInTouchMode(true);
        field.requestFocus();
        ((InputMethodManager) field.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
    }

    public void scrollListTo(ListView list, int position) {
        list.setSelection(position);
    }

    /** Makes the list as tall as its rows (plus extra pixels), for a list inside a ScrollView. */
    public void setListViewHeight(ListView list, int extra) {
        ListAdapter adapter = list.getAdapter();
        if (adapter == null) return;
        int height = extra;
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, list);
            item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            height += item.getMeasuredHeight() + list.getDividerHeight();
        }
        ViewGroup.LayoutParams params = list.getLayoutParams();
        params.height = height;
        list.setLayoutParams(params);
    }

    /** The calendar tab's icon in its active or plain state. */
    public void setCalendarButtonIcon(Context context, RadioButton button, boolean active) {
        button.setCompoundDrawablesWithIntrinsicBounds(0, active ? R.drawable.calendar_selected : R.drawable.calendar_normal, 0, 0);
    }

    // ---- sync

    /**
     * Runs the syncs the settings name: the cloud account when one is saved, the own server when
     * an address is set. arg1 of the Message (what 1): 1 data changed, 0 nothing changed,
     * 2 a sync failed, 3 neither is set up.
     */
    public Message sync(Context context, MyApplication app) {
        Message msg = Message.obtain();
        msg.what = 1;
        app.setScreenOff(true);
        try {
            boolean ran = false, ok = true, changed = false;
            if (context.getSharedPreferences("winpim.net", 0).getString("name", "").length() > 0) {
                WinPimSync cloud = new WinPimSync(context);
                ok = cloud.trySync();
                changed = cloud.dirty;
                ran = true;
            }
            if (context.getSharedPreferences("server", 0).getString("ip", "").length() > 0) {
                SyncManager server = new SyncManager(context);
                ok = server.runSync() && ok;
                changed = changed || server.changed;
                ran = true;
            }
            msg.arg1 = !ran ? 3 : !ok ? 2 : changed ? 1 : 0;
        } finally {
            app.setScreenOff(false);
        }
        return msg;
    }

    /** Tells the user how a sync ended (arg1 of sync's Message). */
    public void showSyncResult(int result, Context context) {
        int text = result == 2 ? R.string.neterror : result == 3 ? R.string.enteraccount : R.string.done;
        Toast.makeText(context, context.getString(text), Toast.LENGTH_SHORT).show();
    }

    /** Offers the new version: its notes, and OK opens its download address. */
    public void showUpdateDialog(final Activity activity, final SyncTask task, VersionChecker checker, Handler handler) {
        new AlertDialog.Builder(activity).setTitle("WinPIM v" + task.versionName).setMessage(task.notes)
                .setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(task.url)));
                    }
                })
                .setNegativeButton(activity.getString(R.string.cancel), null).show();
    }
}
