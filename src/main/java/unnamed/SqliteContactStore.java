/*
 * Stores contacts and contact groups in a local SQLite table called main and moves them in and out
 * of that table. Most methods pass rows around as text. queryToText joins rows and fields with
 * separators from AppUtils, and the write methods expect values that are already SQL literals.
 * Positions in the column list built by getFieldNames match the column order of createTable, so a
 * fixed index such as 39 (FullName) or 22 (CompanyName) names the same field in the insert arrays
 * and the select-star results. importContacts reads the Android contacts provider into the table
 * inside one transaction. exportVCard and parseVCard convert a row to and from vCard 3.0 text.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.EditText;

import com.telsanor.winpim.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NodeList;

public class SqliteContactStore implements DatabaseAccess {
    public Context context;
    public SQLiteDatabase db;
    public EventLoader schemaHelper;
    /**
     * Holds AppUtils.getSeparator(9), which importContacts uses to join and later split the phone
     * numbers that have no mapped type.
     */
    public String valueSeparator;
    /**
     * Holds AppUtils.getSeparator(1), which queryToText puts between the fields of a row; callers
     * split on the same value.
     */
    public String fieldSeparator;
    public AppUtils utils;
    /**
     * Holds AppUtils.getSeparator(0), which queryToText puts between rows.
     */
    public String rowSeparator;

    /**
     * Lazily filled cache of the main table's column names, read once by getColumnName and never
     * refreshed afterwards.
     */
    public String[] columnNames;
    /**
     * The PHOTO bytes from the most recent parseVCard call, or null; getPhoto hands them out, so
     * it must be called after parseVCard.
     */
    public byte[] photo;

    /**
     * The database has to be open before either table creation runs. The separators are fixed here
     * once, and every text produced or split by this class depends on them.
     */
    public SqliteContactStore(final Context ctx) {
        this.utils = new AppUtils();
        this.photo = null;
        (this.db = ctx.openOrCreateDatabase("contacts.wpxa", Context.MODE_PRIVATE, null)).setLocale(Locale.CHINESE);
        (this.schemaHelper = new EventLoader(ctx)).createTable();
        this.valueSeparator = AppUtils.getSeparator(9);
        this.rowSeparator = AppUtils.getSeparator(0);
        this.fieldSeparator = AppUtils.getSeparator(1);
        this.context = ctx;
        // The table is created if it does not exist, so an existing database keeps its rows and
        // its column layout.
        this.createTable();
    }

    /**
     * Only has effect between beginTransaction and endTransaction; importContacts calls it after
     * its loop so that endTransaction commits instead of rolling back.
     */
    public void markTransactionSuccessful() {
        this.db.setTransactionSuccessful();
    }

    /**
     * Spreads a vCard ADR value over five consecutive columns laid out as country, state, city,
     * postal code, address from offset on. The vCard parts are post box, extended, street,
     * locality, region, postal code, country. With offset 11, "";"";"Main
     * St";"Town";"Reg";"123";"Land" gives 11=Land, 12=Reg, 13=Town, 14=123, 15=Main St.
     */
    public final void splitAddressInto(final String[] fields, final String value, final int offset) {
        final String[] parts = value.split(";", -1);
        // The -1 limit keeps trailing empty parts, so a full ADR always splits into seven parts
        // even when the country is blank.
        if (parts.length == 7) {
            fields[offset + 4] = parts[2];
            fields[offset + 2] = parts[3];
            fields[offset + 1] = parts[4];
            fields[offset + 3] = parts[5];
            fields[offset] = parts[6];
        } else if (parts.length == 1) {
            fields[offset + 4] = parts[0];
        }
    }

    /**
     * Inserts when existingRowId is null, otherwise updates that row. Values must already be SQL
     * literals (for example 'Ann' with its quotes), and index i of values pairs with index i of
     * columns. Empty column names, such as the leading entry from getFieldNames, are skipped. The
     * update also skips CREATETIME and UID so those keep their first values. For example, columns
     * ["", "Hobby", "NickName"] with values [null, "'chess'", null] and row id 5 becomes update
     * main set Hobby='chess',NickName='' where ROWID=5.
     */
    @Override
    public String saveRecord(final String[] columns, final String[] values, final String existingRowId) {
        int i = 0;
        String sql;
        if (existingRowId == null) {
            sql = this.buildInsertSql(columns, values);
        } else {
            sql = "update main set ";
            while (i <= columns.length - 1) {
                if (!columns[i].equals("CREATETIME") && !columns[i].equals("UID") && columns[i].length() > 0) {
                    // The first "=" only appears after the first assignment, so the comma goes
                    // before every assignment except the first.
                    if (sql.indexOf("=") > 0) {
                        sql = sql + ",";
                    }
                    if (values[i] == null) {
                        // Changes the caller's array in place: a null value is written back as the
                        // empty literal '' and clears the column.
                        values[i] = "''";
                    }
                    sql = sql + columns[i] + "=" + values[i];
                }
                ++i;
            }
            sql = sql + " where ROWID=" + existingRowId;
        }
        this.execute(sql);
        // For an insert the new row id is read back as the largest ROWID. This relies on the
        // insert having just run on the same connection.
        return (existingRowId == null) ? this.queryToText("select max(ROWID) from main") : existingRowId;
    }

    /**
     * Reads column names from a query that returns no rows, since a cursor reports its columns
     * even when it has no rows. An index past the last column gives "" instead of throwing.
     */
    @Override
    public String getColumnName(final int index) {
        if (this.columnNames == null) {
            final Cursor cur = this.db.rawQuery("select * from main where ROWID=0", null);
            this.columnNames = new String[cur.getColumnCount()];
            for (int i = 0; i < cur.getColumnCount(); ++i) {
                this.columnNames[i] = cur.getColumnName(i);
            }
            cur.close();
        }
        return (index >= this.columnNames.length) ? "" : this.columnNames[index];
    }

    /**
     * Returns every row of the query as one string: rows joined by rowSeparator, fields by
     * fieldSeparator. SQL NULL becomes an empty field. The separator is still written, so a row of
     * three columns has two separators, and split with limit -1 gives back three fields. An empty
     * result gives "".
     */
    @Override
    public String queryToText(final String query) {
        final StringBuffer buf = new StringBuffer();
        final Cursor cur = this.db.rawQuery(query, null);
        cur.moveToFirst();
        while (!cur.isAfterLast()) {
            if (buf.length() > 0) {
                buf.append(this.rowSeparator);
            }
            for (int i = 0; i < cur.getColumnCount(); ++i) {
                if (!cur.isNull(i)) {
                    String value = cur.getString(i);
                    if (value.length() == 0) {
                        final String field = cur.getColumnName(i).toLowerCase();
                        // These five columns are integer flags. An empty string stored in one of
                        // them is reported as "0", so callers can parse it as a number.
                        if (field.equals("defaultaddress") || field.equals("lunarbirthday") || field.equals("remindbirthday") || field.equals("tasktag") || field.equals("gender")) {
                            value = "0";
                        }
                    }
                    buf.append(value);
                }
                if (i < cur.getColumnCount() - 1) {
                    buf.append(this.fieldSeparator);
                }
            }
            cur.moveToNext();
        }
        cur.close();
        return new String(buf);
    }

    @Override
    public void execute(final String cmd) {
        this.db.execSQL(cmd);
    }

    public void beginTransaction() {
        this.db.beginTransaction();
    }

    /**
     * The column order here is a contract. getFieldNames lists the same names in the same order,
     * with an empty entry for ROWID, and the fixed indexes used in importContacts, exportVCard and
     * parseVCard count positions in this order. Adding or moving a column shifts all of them.
     */
    public void createTable() {
        String cmd = "CREATE TABLE if not exists Main (ROWID INTEGER PRIMARY KEY, ";
        cmd += "Hobby TEXT, GoodAt TEXT, NickName TEXT, PagerNumber TEXT, MobileTelephoneNumber TEXT, ICQ TEXT, EmailAddress TEXT, Email2Address TEXT, CustomField3 TEXT, WebPage TEXT, ";
        cmd += "HomeAddressCountry TEXT, HomeAddressState TEXT, HomeAddressCity TEXT, HomeAddressPostalCode TEXT, HomeAddress TEXT, HomeTelephoneNumber TEXT, HomeTelephone2Number TEXT, HomeFaxNumber TEXT, Spouse TEXT, CustomField4 TEXT, Family TEXT, ";
        cmd += "CompanyName TEXT, BusinessAddressCountry TEXT, BusinessAddressState TEXT, BusinessAddressCity TEXT, BusinessAddressPostalCode TEXT, BusinessAddress TEXT, BusinessTelephoneNumber TEXT, BusinessTelephone2Number TEXT, BusinessFaxNumber TEXT, Department TEXT, OfficeLocation TEXT, CustomField2 TEXT, JobTitle TEXT, BusinessHomePage TEXT,";
        cmd += "Brief TEXT, Note TEXT, Photo TEXT, FullName TEXT, Gender INTEGER NOT NULL DEFAULT '0', PhoneOrder TEXT, Attachments TEXT, MobileTelephone2Number TEXT, Messenger TEXT, QQ TEXT, CustomField1 TEXT, ";
        for (int i = 5; i <= 7; ++i) {
            cmd = cmd + "CustomField" + i + " TEXT, ";
        }
        cmd += "DefaultAddress INTEGER NOT NULL DEFAULT '0', Birthday TEXT, LunarBirthday INTEGER NOT NULL DEFAULT '0', RemindBirthday INTEGER NOT NULL DEFAULT '0', Actions TEXT, ";
        cmd += "OtherAddressCountry TEXT, OtherAddressState TEXT, OtherAddressCity TEXT, OtherAddressPostalCode TEXT, OtherAddress TEXT, ";
        for (int i = 8; i <= 20; ++i) {
            cmd = cmd + "CustomField" + i + " TEXT, ";
        }
        cmd += "TaskDate TEXT NOT NULL DEFAULT '', TaskTag INTEGER NOT NULL DEFAULT '0', ";
        // Type separates contacts (0) from the group rows that importContacts creates (9). Parent
        // links a contact to a group's ROWID. DeletedTime stays '' until the row is soft-deleted.
        cmd += "Type Integer NOT NULL DEFAULT '0', Parent INTEGER NOT NULL DEFAULT '0', MapList TEXT, Categories TEXT NOT NULL DEFAULT '', DeletedTime TEXT NOT NULL DEFAULT '', MODIFYTIME DATETIME, CREATETIME DATETIME, CREATOR TEXT, MODIFIER TEXT, READACCESS TEXT NOT NULL DEFAULT '', MODIFYACCESS TEXT NOT NULL DEFAULT '', UID TEXT, Relation TEXT)";
        this.db.execSQL(cmd);
    }

    /**
     * Soft delete: the row stays in the table, and the queries in this class skip it because they
     * test DeletedTime for the empty string.
     */
    public void markDeleted(final String rowId) {
        this.execute("Update main set DeletedTime='" + this.utils.formatDate(new Date(System.currentTimeMillis()), "yyyy-MM-dd HH:mm:ss") + "' where ROWID=" + rowId);
    }

    /**
     * The row must exist, because the indexes below assume the full select-star row, ROWID at 0
     * and then columns in createTable order.
     */
    public String exportVCard(final String rowId) {
        final String res = this.queryToText("select * from main where rowid='" + rowId + "'");
        // Limit -1 keeps trailing empty fields, so every column index stays valid even when the
        // last columns are empty.
        final String[] vals = res.split(this.fieldSeparator, -1);
        // vCard 3.0 text escapes, so a line break, a comma or a backslash stays inside its value.
        for (int i = 0; i < vals.length; ++i) {
            vals[i] = vals[i].replace("\\", "\\\\").replace("\r\n", "\\n").replace("\n", "\\n").replace("\r", "\\n").replace(",", "\\,");
        }
        String vcard = "BEGIN:VCARD\n" + "VERSION:3.0\n";
        // Maps column positions to vCard property names. Pairs such as 28 and 29 share a property,
        // so both work numbers are written. Output order follows HashMap iteration, not the order
        // of the put calls.
        final Map<Integer, String> mp = new HashMap<Integer, String>();
        mp.put(39, "FN");
        mp.put(3, "NICKNAME");
        mp.put(34, "TITLE");
        mp.put(22, "ORG");
        mp.put(51, "BDAY");
        mp.put(10, "URL;HOME");
        mp.put(35, "URL;WORK");
        mp.put(7, "EMAIL;PREF;INTERNET");
        mp.put(8, "EMAIL;INTERNET");
        mp.put(28, "TEL;WORK;VOICE");
        mp.put(29, "TEL;WORK;VOICE");
        mp.put(16, "TEL;HOME;VOICE");
        mp.put(17, "TEL;HOME;VOICE");
        mp.put(5, "TEL;CELL;VOICE");
        mp.put(43, "TEL;CELL;VOICE");
        mp.put(4, "TEL;PAGER;VOICE");
        mp.put(30, "TEL;WORK;FAX");
        mp.put(18, "TEL;HOME;FAX");
        mp.put(23, "ADR;WORK");
        mp.put(11, "ADR;HOME");
        mp.put(55, "ADR;POSTAL");
        mp.put(37, "NOTE");
        for (final Map.Entry<Integer, String> me : mp.entrySet()) {
            final String key = me.getValue();
            final int id = me.getKey();
            String value = vals[id];
            // ADR entries point at the first of five address columns, not at a single value.
            if (key.startsWith("ADR")) {
                // Reorders the five address columns (country, state, city, postal, address) into
                // vCard order: street, locality, region, postal code, country.
                int[] adrindex = {4, 2, 1, 3, 0};
                // The leading ";" plus one ";" per part fills the empty post box and extended
                // fields, giving ";;street;city;state;postal;country".
                value = ";";
                for (int i = 0; i < 5; ++i) {
                    value = value + ";" + vals[adrindex[i] + id].replace(";", "\\;");
                }
                // With all five parts empty the value is ";;;;;;", six characters long, so an
                // address with no content is left out.
                if (value.length() <= 6) {
                    continue;
                }
                vcard = vcard + key + ":" + value + "\n";
            } else {
                if (value.length() <= 0) {
                    continue;
                }
                switch (key) {
                    case "BDAY": {
                        // Birthday is stored in a form that utils.parseDate reads, and vCard gets
                        // it back as yyyyMMdd.
                        final Date d = this.utils.parseDate(value);
                        value = this.utils.formatDate(d, "yyyyMMdd");
                        break;
                    }
                }
                vcard = vcard + key + ":" + value + "\n";
            }
        }
        vcard += "END:VCARD";
        return vcard;
    }

    /**
     * The leading comma gives an empty name at index 0 for ROWID, so positions line up with the
     * table columns and saveRecord skips ROWID. Relation is not listed, so it is never written
     * through these arrays.
     */
    public String[] getFieldNames() {
        String fields = ",Hobby,GoodAt,NickName,PagerNumber,MobileTelephoneNumber,ICQ,EmailAddress,Email2Address,CustomField3,WebPage,";
        fields += "HomeAddressCountry,HomeAddressState,HomeAddressCity,HomeAddressPostalCode,HomeAddress,HomeTelephoneNumber,HomeTelephone2Number,HomeFaxNumber,Spouse,CustomField4,Family,";
        fields += "CompanyName,BusinessAddressCountry,BusinessAddressState,BusinessAddressCity,BusinessAddressPostalCode,BusinessAddress,BusinessTelephoneNumber,BusinessTelephone2Number,BusinessFaxNumber,Department,OfficeLocation,CustomField2,JobTitle,BusinessHomePage,";
        fields += "Brief,Note,Photo,FullName,Gender,PhoneOrder,Attachments,MobileTelephone2Number,Messenger,QQ,CustomField1,";
        for (int i = 5; i <= 7; ++i) {
            fields = fields + "CustomField" + i + ",";
        }
        fields += "DefaultAddress,Birthday,LunarBirthday,RemindBirthday,Actions,";
        fields += "OtherAddressCountry,OtherAddressState,OtherAddressCity,OtherAddressPostalCode,OtherAddress,";
        for (int i = 8; i <= 20; ++i) {
            fields = fields + "CustomField" + i + ",";
        }
        fields += "TaskDate,TaskTag,";
        fields += "Type,Parent,MapList,Categories,DeletedTime,MODIFYTIME,CREATETIME,CREATOR,MODIFIER,READACCESS,MODIFYACCESS,UID";
        return fields.split(",");
    }

    /**
     * Builds display labels from string resources, putting the configured custom field names in
     * place of the $cN placeholders. Limit -1 keeps empty labels, so positions can still be
     * counted.
     */
    public String[] getFieldLabels() {
        final String col[] = this.getCustomFieldNames();
        String labels = this.context.getString(R.string.fieldlist1).replace("$c3", col[3]);
        labels += this.context.getString(R.string.fieldlist2).replace("$c4", col[4]);
        labels += this.context.getString(R.string.fieldlist3).replace("$c2", col[2]);
        labels += this.context.getString(R.string.fieldlist4).replace("$c1", col[1]);
        for (int i = 5; i <= 7; ++i) {
            labels = labels + col[i] + ",";
        }
        // The extra commas make empty entries, which hold positions for columns that have no label
        // next to the birthdate label.
        labels = labels + "," + this.context.getString(R.string.birthdate) + ",,,,";
        labels += this.context.getString(R.string.fieldlist5);
        for (int i = 8; i <= 20; ++i) {
            labels = labels + col[i] + ",";
        }
        return labels.split(",", -1);
    }

    /**
     * Returns 21 slots, where index 0 stays null and 1 to 20 hold names. Every slot starts with a
     * default name made of the custom string plus its number. Names found in the stored settings
     * XML then replace those defaults.
     */
    public String[] getCustomFieldNames() {
        final String[] res = new String[21];
        try {
            for (int i = 1; i < 21; ++i) {
                res[i] = this.context.getString(R.string.custom) + i;
            }
            // Settings in the "server" preferences are passed through decodeSettings first.
            // Otherwise the raw settings string from the second preferences file is used. With
            // both empty, the defaults are returned.
            String settings = this.context.getSharedPreferences("server", Context.MODE_PRIVATE).getString("settings", "");
            if (settings.length() == 0) {
                settings = this.context.getSharedPreferences("winpim.net", Context.MODE_PRIVATE).getString("settings", "");
            } else {
                settings = this.utils.decodeSettings(settings);
            }
            if (settings.length() == 0) {
                return res;
            }
            final ByteArrayInputStream in = new ByteArrayInputStream(settings.getBytes(StandardCharsets.UTF_8));
            // Walks exactly three levels below the document: root element, its children, and their
            // children. Only nodes at that depth whose name contains "customfield" are read.
            final NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getChildNodes();
            for (int i = 0; i < list.getLength(); ++i) {
                final NodeList nl = list.item(i).getChildNodes();
                for (int j = 0; j < nl.getLength(); ++j) {
                    final NodeList nl2 = nl.item(j).getChildNodes();
                    for (int k = 0; k < nl2.getLength(); ++k) {
                        final String name = nl2.item(k).getNodeName().toLowerCase();
                        if (name.contains("customfield")) {
                            final int idx = this.utils.getCustomFieldIndex(name);
                            final String value = nl2.item(k).getTextContent();
                            // An empty element keeps the default name, so a blank setting never
                            // blanks a label.
                            if (value.length() > 0) {
                                res[idx] = value;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Parsing errors are only printed. The defaults filled before the failure are still
            // returned.
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Returns idx1 while that slot is still null, otherwise idx2. A third value therefore replaces
     * the one in idx2. For mobiles, the first goes to 5, the second to 43, and the third
     * overwrites 43.
     */
    public final int chooseIndex(final String[] fields, final int idx1, final int idx2) {
        return (fields[idx1] == null) ? idx1 : idx2;
    }

    /**
     * Builds an insert from only the pairs whose column name is non-empty and whose value is
     * non-null, so nulls take the table defaults. Values must already be SQL literals.
     */
    public final String buildInsertSql(final String[] columns, final String[] values) {
        String fieldNames = "";
        String fieldValues = "";
        for (int i = 0; i <= columns.length - 1; ++i) {
            if (columns[i].length() > 0 && values[i] != null) {
                fieldNames = this.utils.appendItem(fieldNames, columns[i], ",");
                // An empty string is not a valid SQL value, so it is changed in place to the
                // literal ''.
                if (values[i].length() == 0) {
                    values[i] = "''";
                }
                fieldValues = this.utils.appendItem(fieldValues, values[i], ",");
            }
        }
        return "insert into main (" + fieldNames + ") VALUES (" + fieldValues + ")";
    }

    /**
     * values is a comma-separated list of UIDs. Doubling single quotes and turning each comma into
     * ',' builds the SQL list, so "a,b" becomes ('a','b'). Soft-deleted rows are left out. Each
     * link is "ROWID/Parent" around the full name, or around the company name when the full name
     * is empty, and links are joined with "; ".
     */
    public String buildLinksHtml(final String values) {
        if (values.length() == 0) {
            return "";
        }
        final String res = this.queryToText("select FullName,CompanyName,RowID,Parent from main where UID in ('" + values.replace("'", "''").replace(",", "','") + "') and DeletedTime='' order by FullName");
        if (res.length() == 0) {
            return "";
        }
        String ns = "";
        final String[] items = res.split(this.rowSeparator);
        for (int i = 0; i < items.length; ++i) {
            final String[] arr = items[i].split(this.fieldSeparator);
            if (ns.length() > 0) {
                ns += "; ";
            }
            if (arr[0].length() > 0) {
                ns = ns + "<a href='" + arr[2] + "/" + arr[3] + "'>" + arr[0] + "</a>";
            } else {
                ns = ns + "<a href='" + arr[2] + "/" + arr[3] + "'>" + arr[1] + "</a>";
            }
        }
        return ns;
    }

    /**
     * Works like buildLinksHtml but returns plain names joined with "; ". A null or empty list
     * gives "" without running a query.
     */
    public String buildNameList(final String values) {
        String ns = "";
        if (values == null || values.length() == 0) {
            return ns;
        }
        final String res = this.queryToText("select FullName,CompanyName,UID from main where UID in ('" + values.replace("'", "''").replace(",", "','") + "') and DeletedTime='' order by FullName");
        if (res.length() == 0) {
            return "";
        }
        final String[] items = res.split(this.rowSeparator);
        for (int i = 0; i < items.length; ++i) {
            final String[] arr = items[i].split(this.fieldSeparator);
            if (ns.length() > 0) {
                ns += "; ";
            }
            if (arr[0].length() > 0) {
                ns += arr[0];
            } else {
                ns += arr[1];
            }
        }
        return ns;
    }

    /**
     * Maps each Android contact group _id, as a string, to its title. importContacts needs this
     * because group membership rows store the group id, not its name.
     */
    public final Hashtable getGroupTitles() {
        final Hashtable<String, String> grp = new Hashtable<String, String>();
        final Cursor groupCursor = this.context.getContentResolver().query(ContactsContract.Groups.CONTENT_URI, null, null, null, null);
        groupCursor.moveToFirst();
        while (!groupCursor.isAfterLast()) {
            final int gid = groupCursor.getInt(groupCursor.getColumnIndex("_id"));
            final String gname = groupCursor.getString(groupCursor.getColumnIndex("title"));
            grp.put(Integer.toString(gid), gname);
            groupCursor.moveToNext();
        }
        groupCursor.close();
        return grp;
    }

    /**
     * Collects every phone number and e-mail of live contacts (Type 0, not deleted) as Hashtable
     * keys with empty values, for duplicate checks during import.
     */
    public final Hashtable collectPhoneAndEmails() {
        final Hashtable<String, String> res = new Hashtable<String, String>();
        final String vals = this.queryToText("select MobileTelephoneNumber,MobileTelephone2Number,HomeTelephoneNumber,HomeTelephone2Number,BusinessTelephoneNumber,BusinessTelephone2Number,BusinessFaxNumber,HomeFaxNumber,PagerNumber,EmailAddress,Email2Address from main where Type=0 and length(DeletedTime)=0");
        if (vals.length() == 0) {
            return res;
        }
        final String[] vs = vals.split(this.rowSeparator);
        for (int i = 0; i < vs.length; ++i) {
            final String[] fields = vs[i].split(this.fieldSeparator, -1);
            // The first nine selected columns are phones. Stripping spaces, '-', '+', '(' and ')'
            // makes "+1 (555) 123-4567" into "15551234567", the same form importContacts builds
            // from new numbers.
            for (int k = 0; k < 9; ++k) {
                fields[k] = fields[k].replace(" ", "").replace("-", "").replace("+", "").replace("(", "").replace(")", "");
                if (!res.containsKey(fields[k]) && fields[k].length() > 0) {
                    res.put(fields[k], "");
                }
            }
            // The last two columns are e-mails, compared with spaces removed and in lower case.
            for (int k = 9; k < 11; ++k) {
                fields[k] = fields[k].replace(" ", "").toLowerCase();
                if (!res.containsKey(fields[k]) && fields[k].length() > 0) {
                    res.put(fields[k], "");
                }
            }
        }
        return res;
    }

    /**
     * Maps group names to the ROWID of their group row (Type 9). When names repeat, the first row
     * returned wins.
     */
    public final Hashtable getGroupIdsByName() {
        final Hashtable<String, String> res = new Hashtable<String, String>();
        final String vals = this.queryToText("select RowID,FullName from main where Type=9 and length(DeletedTime)=0");
        if (vals.length() == 0) {
            return res;
        }
        final String[] vs = vals.split(this.rowSeparator);
        for (int i = 0; i < vs.length; ++i) {
            final String[] arr = vs[i].split(this.fieldSeparator);
            if (!res.containsKey(arr[1])) {
                res.put(arr[1], arr[0]);
            }
        }
        return res;
    }

    /**
     * Copies every Android contact into main inside a single transaction and returns how many rows
     * were inserted. A failure anywhere rolls all of them back, including newly created groups,
     * and returns 0. ignorePNEA skips a contact if one of its phone numbers is already stored or
     * was imported earlier in this run. ignoreAll does the same for e-mails. With overwrite set,
     * contacts that have neither a phone nor an e-mail are skipped.
     */
    public int importContacts(final Context ctx, final boolean ignorePNEA, final boolean ignoreAll, final boolean overwrite) {
        int numContacts = 0;
        final Uri contentUri = Uri.parse("content://com.android.contacts/contacts");
        final ContentResolver cr = this.context.getContentResolver();
        final Cursor cursor = cr.query(contentUri, new String[]{"_id"}, null, null, null);
        final String[] columns = getFieldNames();
        final Hashtable groupTitles = getGroupTitles();
        Hashtable groupIds = getGroupIdsByName();
        Hashtable pneas;
        // pneas is built only when a duplicate check is on. It is filled with each new number or
        // e-mail as it is imported, so duplicates inside the same import are also caught.
        if (ignorePNEA || ignoreAll) {
            pneas = this.collectPhoneAndEmails();
        } else {
            pneas = null;
        }
        this.beginTransaction();
        try {
            final SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // A single timestamp literal is used for CREATETIME and MODIFYTIME of every row this
            // import creates.
            final String datetime = "'" + fmt.format(new Date(System.currentTimeMillis())) + "'";
            final String contactType = "0";
            // The nine phone columns in fill order: mobile, second mobile, home, second home,
            // work, second work, pager, work fax, home fax.
            final int[] phoneIndexes = {5, 43, 16, 17, 28, 29, 4, 30, 18};
            while (cursor.moveToNext()) {
                final String cId = cursor.getString(0);
                if (cId == null) {
                    continue;
                }
                final String[] vals = new String[columns.length];
                // Starting FullName and CompanyName as "" lets the check after the loop call
                // length() even when the contact has no name or organization row.
                vals[39] = "";
                vals[22] = "";
                final Uri dataUri = Uri.parse("content://com.android.contacts/contacts/" + cId + "/data");
                final String[] projection = {"data1", "mimetype", "data2", "data5"};
                final Cursor cu = cr.query(dataUri, projection, null, null, null);
                boolean import2db = true;
                int propId = -1;
                int parentId = 0;
                String otherPhones = "";
                boolean hasPhone = false;
                boolean hasEmail = false;
                dataLoop:
                while (cu.moveToNext()) {
                    String data1 = cu.getString(0);
                    if (data1 == null) {
                        // A data row whose data1 is null triggers a load of the contact's photo,
                        // which is stored base64-encoded in the Photo column (38).
                        final long contactId = this.utils.getContactId(cId);
                        final byte[] bytes = this.loadContactPhoto(contactId);
                        if (bytes != null) {
                            vals[38] = "'" + this.schemaHelper.toBase64(bytes) + "'";
                        }
                    } else {
                        // From here data1 is an SQL literal: wrapped in quotes with inner quotes
                        // doubled. The cases that need the raw text remove the outer quotes with
                        // substring(1, length - 1).
                        data1 = "'" + data1.replace("'", "''") + "'";
                        final String mimeType = cu.getString(1);
                        // The mimetype is turned into a small code so that the second switch can
                        // choose the target column.
                        switch (mimeType) {
                            case "vnd.android.cursor.item/name":
                                propId = 0;
                                break;
                            case "vnd.android.cursor.item/contact_event":
                                propId = 8;
                                break;
                            case "vnd.android.cursor.item/organization":
                                propId = 7;
                                break;
                            case "vnd.android.cursor.item/im":
                                propId = 6;
                                break;
                            case "vnd.android.cursor.item/group_membership":
                                propId = 4;
                                break;
                            case "vnd.android.cursor.item/nickname":
                                propId = 10;
                                break;
                            case "vnd.android.cursor.item/email_v2":
                                propId = 2;
                                break;
                            case "vnd.android.cursor.item/note":
                                propId = 9;
                                break;
                            case "vnd.android.cursor.item/phone_v2":
                                propId = 1;
                                break;
                            case "vnd.android.cursor.item/postal-address_v2":
                                propId = 3;
                                break;
                            case "vnd.android.cursor.item/website":
                                propId = 5;
                                break;
                            default:
                                propId = -1;
                                break;
                        }
                        switch (propId) {
                            case 0: {
                                vals[39] = data1;
                                break;
                            }
                            case 1: {
                                // Normalized the same way as collectPhoneAndEmails, so that
                                // lookups in pneas match stored numbers.
                                String keyValue = data1.substring(1, data1.length() - 1);
                                keyValue = keyValue.replace(" ", "").replace("-", "").replace("+", "").replace("(", "").replace(")", "");
                                if (keyValue.length() > 0) {
                                    if (ignorePNEA) {
                                        if (pneas.containsKey(keyValue)) {
                                            // number already known: skip the whole contact
                                            import2db = false;
                                            break dataLoop;
                                        }
                                        pneas.put(keyValue, "");
                                    }
                                    hasPhone = true;
                                    // data2 is the phone type from ContactsContract: 2 mobile, 1
                                    // home, 3 work, 4 work fax, 5 home fax. Other types are kept
                                    // in otherPhones for later.
                                    final int type = cu.getInt(2);
                                    if (type == 2) {
                                        vals[this.chooseIndex(vals, 5, 43)] = data1;
                                    } else if (type == 1) {
                                        vals[this.chooseIndex(vals, 16, 17)] = data1;
                                    } else if (type == 3) {
                                        vals[this.chooseIndex(vals, 28, 29)] = data1;
                                    } else if (type == 4) {
                                        vals[30] = data1;
                                    } else if (type == 5) {
                                        vals[18] = data1;
                                    } else {
                                        otherPhones = otherPhones + data1 + this.valueSeparator;
                                    }
                                    break;
                                } else {
                                    break;
                                }
                            }
                            case 2: {
                                String keyValue = data1.substring(1, data1.length() - 1);
                                keyValue = keyValue.replace(" ", "").toLowerCase();
                                if (keyValue.length() > 0) {
                                    if (ignoreAll) {
                                        if (pneas.containsKey(keyValue)) {
                                            // e-mail already known: skip the whole contact
                                            import2db = false;
                                            break dataLoop;
                                        }
                                        pneas.put(keyValue, "");
                                    }
                                    hasEmail = true;
                                    vals[this.chooseIndex(vals, 7, 8)] = data1;
                                    break;
                                } else {
                                    break;
                                }
                            }
                            case 3: {
                                // data2 is the postal type: 1 home and 2 work. Anything else goes
                                // to OtherAddress. Only the formatted address in data1 is stored,
                                // in the street column of each group.
                                final int addressType = cu.getInt(2);
                                if (addressType == 1) {
                                    vals[15] = data1;
                                } else if (addressType == 2) {
                                    vals[27] = data1;
                                } else {
                                    vals[59] = data1;
                                }
                                break;
                            }
                            // data1 is the Android group id. It is turned into a title and then
                            // into a local group ROWID, which becomes the contact's Parent. The
                            // last group row read wins.
                            case 4: {
                                String gn = data1.substring(1, data1.length() - 1);
                                if (groupTitles.containsKey(gn)) {
                                    gn = groupTitles.get(gn).toString();
                                    if (groupIds.containsKey(gn)) {
                                        parentId = this.utils.toInt(groupIds.get(gn).toString());
                                    } else {
                                        // A missing group is created as a Type 9 row with its own
                                        // UID. groupIds is reloaded so that later contacts in the
                                        // same group reuse this row.
                                        this.execute("insert into main (FullName,Type,Parent,UID,CREATETIME,MODIFYTIME) values ('" + gn.replace("'", "''") + "','9','0','" + this.utils.newUid() + "'," + datetime + "," + datetime + ")");
                                        parentId = this.utils.toInt(this.queryToText("select max(ROWID) from main"));
                                        groupIds = this.getGroupIdsByName();
                                    }
                                    break;
                                } else {
                                    break;
                                }
                            }
                            case 5: {
                                // Website type 5 (work) goes to BusinessHomePage. Every other type
                                // goes to WebPage.
                                if (cu.getInt(2) == 5) {
                                    vals[35] = data1;
                                    break;
                                }
                                vals[10] = data1;
                                break;
                            }
                            case 6: {
                                // data5 is the IM protocol: 6 (ICQ) goes to column 6, 4 (QQ) to
                                // column 45, and any other protocol to Messenger.
                                final int addressType = cu.getInt(3);
                                if (addressType == 6) {
                                    vals[6] = data1;
                                    break;
                                }
                                if (addressType == 4) {
                                    vals[45] = data1;
                                    break;
                                }
                                vals[44] = data1;
                                break;
                            }
                            case 7: {
                                vals[22] = data1;
                                break;
                            }
                            case 8: {
                                // Only birthday events (type 3) are kept, and they are stored as
                                // yyyy-MM-dd.
                                if (cu.getInt(2) == 3) {
                                    final Date d = this.utils.parseDate(data1.substring(1, data1.length() - 1));
                                    vals[51] = "'" + this.utils.formatDate(d, "yyyy-MM-dd") + "'";
                                    break;
                                }
                                break;
                            }
                            case 9: {
                                vals[37] = data1;
                                break;
                            }
                            case 10: {
                                vals[3] = data1;
                                break;
                            }
                        }
                    }
                }
                cu.close();
                // Unmapped numbers fill the first empty slots in phoneIndexes order. Numbers left
                // over when all nine slots are full are dropped.
                if (otherPhones.length() > 0) {
                    final String[] arr = otherPhones.split(this.valueSeparator);
                    for (int i = 0; i < arr.length; ++i) {
                        for (int j = 0; j < 9; ++j) {
                            if (vals[phoneIndexes[j]] == null) {
                                vals[phoneIndexes[j]] = arr[i];
                                break;
                            }
                        }
                    }
                }
                if (import2db && overwrite && !hasPhone && !hasEmail) {
                    import2db = false;
                }
                if (!import2db) {
                    continue;
                }
                // A contact with neither a full name nor a company name is not stored, because it
                // would have nothing to show.
                if (vals[39].length() <= 0 && vals[22].length() <= 0) {
                    continue;
                }
                // These positions are Type, Parent, CREATETIME, MODIFYTIME and UID in
                // getFieldNames order. Every imported row is a contact with a fresh UID.
                vals[75] = "'" + contactType + "'";
                vals[76] = "'" + parentId + "'";
                vals[81] = datetime;
                vals[80] = datetime;
                vals[86] = "'" + this.utils.newUid() + "'";
                ++numContacts;
                this.saveRecord(columns, vals, null);
            }
            cursor.close();
            // Marked only after the loop finishes. An exception skips this, so endTransaction
            // rolls back.
            this.markTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            // The transaction is rolled back, so nothing was imported.
            numContacts = 0;
        } finally {
            // Runs on success and on failure, so a transaction started here is never left open.
            this.endTransaction();
        }
        return numContacts;
    }

    /**
     * Turns vCard text, or a MECARD string, into an array indexed like the table columns, holding
     * raw values rather than SQL literals. Returns null on null input or a parse failure. All
     * entries write into the same array, so later entries overwrite earlier ones. Any PHOTO bytes
     * are kept for getPhoto.
     */
    public String[] parseVCard(String result) {
        if (result == null) {
            return null;
        }
        // MECARD fields are separated by ';'. Each field becomes a vCard line, so
        // "MECARD:N:Doe;TEL:123;;" gives the lines N:Doe and TEL:123. Trailing empty items are
        // dropped by split.
        if (result.startsWith("MECARD:")) {
            final String[] items = result.substring(7).split(";");
            String vcard = "BEGIN:VCARD\nVERSION:3.0\n";
            for (int i = 0; i < items.length; ++i) {
                vcard = vcard + items[i] + "\n";
            }
            vcard += "\nEND:VCARD";
            result = vcard;
        }
        // Joins quoted-printable soft line breaks: a line ending in '=' followed by a line
        // starting with '=' loses its trailing '=' and is joined to the next line. Every rebuilt
        // line ends with "\n".
        final String[] lines = result.split("\\n");
        String value = "";
        for (int i = 0; i < lines.length; ++i) {
            value += lines[i];
            while (value.endsWith("=")) {
                if (!lines[i + 1].startsWith("=")) {
                    break;
                }
                ++i;
                value = value.substring(0, value.length() - 1) + lines[i];
            }
            value += "\n";
        }
        final VCardParser parser = new VCardParser();
        final VCardHandler handler = new VCardHandler();
        boolean succ = false;
        try {
            succ = parser.parse(value, "UTF-8", handler);
        } catch (VCardParseException | IOException ex) {
            return null;
        }
        if (!succ) {
            return null;
        }
        // 77 slots cover every index written below. The highest is 59, the last column of the
        // other address.
        final String[] vals = new String[77];
        // Reset first, so a card without PHOTO does not leave the previous card's picture.
        this.photo = null;
        final List<VCardEntry> vcards = handler.entries;
        for (int j = 0; j < vcards.size(); ++j) {
            final VCardEntry contact = vcards.get(j);
            final ArrayList<VCardProperty> fields = contact.properties;
            for (int k = 0; k < fields.size(); ++k) {
                final VCardProperty field = fields.get(k);
                value = field.value;
                final String key = field.name.toUpperCase();
                switch (key) {
                    // With no HOME or POSTAL parameter an address goes to the business columns.
                    // POSTAL uses the other-address columns.
                    case "ADR": {
                        int idx = 23;
                        if (field.params.contains("HOME")) {
                            idx = 11;
                        } else if (field.params.contains("POSTAL")) {
                            idx = 55;
                        }
                        this.splitAddressInto(vals, value, idx);
                        break;
                    }
                    case "FN": {
                        vals[39] = value;
                        break;
                    }
                    // N is used only when no FN has been seen yet. An FN that comes later still
                    // replaces it.
                    case "N":
                        if (vals[39] == null) {
                            final int semicolon = value.indexOf(";");
                            // The family name is the part before the first ';'. A value with no
                            // ';' or starting with ';' is joined as a whole, so ";John" gives
                            // "John".
                            if (semicolon > 0) {
                                final String familyName = value.substring(0, semicolon);
                                final String givenNames = value.substring(semicolon + 1);
                                // For a family name that isCjkName accepts, the given names follow
                                // with no space. Otherwise "Smith;John;;;" becomes "John Smith".
                                if (AppUtils.isCjkName(familyName)) {
                                    vals[39] = familyName + this.joinNonEmptyParts(givenNames);
                                } else if (this.joinNonEmptyParts(givenNames) != "") {
                                    vals[39] = this.joinNonEmptyParts(givenNames) + " " + familyName;
                                } else {
                                    vals[39] = familyName;
                                }
                                break;
                            }
                            vals[39] = this.joinNonEmptyParts(value);
                            break;
                        }
                        break;
                    case "EMAIL": {
                        // The first EMAIL goes to EmailAddress. Every later one overwrites
                        // Email2Address.
                        if (vals[7] == null) {
                            vals[7] = value;
                            break;
                        }
                        vals[8] = value;
                        break;
                    }
                    case "NOTE": {
                        vals[37] = value;
                        break;
                    }
                    case "PHOTO": {
                        this.photo = field.data;
                        break;
                    }
                    case "TITLE": {
                        vals[34] = value;
                        break;
                    }
                    case "TEL":
                        // FAX wins over the other parameters. Then PAGER. Then a voice number that
                        // is not marked CELL goes to home or work. Anything else, including a TEL
                        // with no parameters, is taken as a mobile.
                        if (field.params.contains("FAX")) {
                            vals[field.params.contains("HOME") ? 18 : 30] = value;
                            break;
                        }
                        if (field.params.contains("PAGER")) {
                            vals[4] = value;
                            break;
                        }
                        if (field.params.contains("VOICE") && !field.params.contains("CELL")) {
                            if (field.params.contains("HOME")) {
                                if (vals[16] == null) {
                                    vals[16] = value;
                                    break;
                                }
                                vals[17] = value;
                                break;
                            } else {
                                if (vals[28] == null) {
                                    vals[28] = value;
                                    break;
                                }
                                vals[29] = value;
                                break;
                            }
                        } else {
                            if (vals[5] == null) {
                                vals[5] = value;
                                break;
                            }
                            vals[43] = value;
                            break;
                        }
                    case "URL":
                    case "X-LOTUS-URI": {
                        // URL and X-LOTUS-URI go to WebPage when HOME is given, otherwise to
                        // BusinessHomePage.
                        vals[field.params.contains("HOME") ? 10 : 35] = value;
                        break;
                    }
                    case "ORG": {
                        // ORG "Org;Dept" fills CompanyName with Org and Department with Dept.
                        // Further units are ignored.
                        final String[] arr = value.split(";");
                        vals[22] = arr[0];
                        if (arr.length > 1) {
                            vals[31] = arr[1];
                            break;
                        }
                        break;
                    }
                }
            }
        }
        return vals;
    }

    /**
     * The EditText's text holds names joined by "; ", and its tag holds the matching UIDs joined
     * by commas. For example, tag "u1" and text "Ann", after adding Bob with UID u2, become tag
     * "u1,u2" and text "Ann; Bob". A UID already in the tag is not added again.
     */
    public void appendContactName(final EditText et, final String rowId) {
        String oldTags = "";
        if (et.getTag() != null) {
            oldTags = et.getTag().toString();
        }
        final String[] fields = this.queryToText("select FullName,CompanyName,UID from main where rowid=" + rowId).split(this.fieldSeparator);
        if (oldTags.contains(fields[2])) {
            return;
        }
        String names = et.getText().toString();
        if (names.length() > 0) {
            names += "; ";
        }
        if (fields[0].length() > 0) {
            names += fields[0];
        } else {
            names += fields[1];
        }
        et.setText(names);
        if (oldTags.length() > 0) {
            oldTags += ",";
        }
        et.setTag(oldTags + fields[2]);
    }

    /**
     * Gives the row a fresh UID from utils.newUid and returns it, so the caller can refer to the
     * row by UID.
     */
    public String assignUid(final int rowId) {
        final String uid = this.utils.newUid();
        this.execute("update main set UID='" + uid + "' where ROWID=" + rowId);
        return uid;
    }

    /**
     * Keeps the non-empty ';' parts joined by single ';', so "a;;b;" becomes "a;b" and ";;"
     * becomes "".
     */
    public final String joinNonEmptyParts(final String value) {
        final String[] arr = value.split(";", -1);
        String v = "";
        for (int i = 0; i < arr.length; ++i) {
            if (!arr[i].isEmpty()) {
                if (v != "") {
                    v += ";";
                }
                v += arr[i];
            }
        }
        return v;
    }

    /**
     * Commits only if markTransactionSuccessful was called after beginTransaction; otherwise the
     * work is rolled back.
     */
    public void endTransaction() {
        this.db.endTransaction();
    }

    /**
     * Asks the contacts provider for the contact's photo, preferring the high-resolution one. Any
     * exception is printed, and null is returned if readAll did not complete.
     */
    public final byte[] loadContactPhoto(final long contactId) {
        final Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contactId));
        final InputStream is = ContactsContract.Contacts.openContactPhotoInputStream(this.context.getContentResolver(), uri, true);
        byte[] buffer = null;
        try {
            buffer = AppUtils.readAll(is);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return buffer;
    }

    /**
     * Holds the picture from the last parseVCard call, or null when that card had none.
     */
    public byte[] getPhoto() {
        return this.photo;
    }
}
