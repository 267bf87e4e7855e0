/*
 * Gives DatabaseAccess over table main of a private SQLite file that the constructor opens or
 * creates. saveRecord builds insert or update statements from parallel column and value arrays. It
 * returns a new row's id through queryToText, which flattens any query result into one separated
 * string.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/** Table main in one of the app's own SQLite files, as the sync reads it: CalendarStore, NoteDatabase and EventLoader. */
public abstract class SqliteStore implements DatabaseAccess {
    public SQLiteDatabase database;
    public Context context;
    /**
     * queryToText puts rowSeparator between rows and columnSeparator between the fields of a row.
     */
    public String rowSeparator = AppUtils.getSeparator(0);
    public String columnSeparator = AppUtils.getSeparator(1);
    /**
     * Filled on the first getColumnName call and kept for the life of this object.
     */
    public String[] columnNames;

    public SqliteStore(Context context, String file) {
        this.context = context;
        this.database = context.openOrCreateDatabase(file, Context.MODE_PRIVATE, null);
    }

    /** Values are SQL literals. An update keeps CREATETIME and UID; empty names and null values are skipped. */
    @Override
    public String saveRecord(String[] columns, String[] values, String rowId) {
        String names = "";
        String list = "";
        for (int i = 0; i < columns.length; i++) {
            // A skipped pair leaves the column at its default on insert and unchanged on update.
            if ((columns[i].length() == 0) || (values[i] == null))
                continue;
            if (rowId == null) {
                names = names + (names.length() > 0 ? "," : "") + columns[i];
                list = list + (list.length() > 0 ? "," : "") + values[i];
            } else if (!columns[i].equals("CREATETIME") && !columns[i].equals("UID"))
                list = list + (list.length() > 0 ? "," : "") + columns[i] + "=" + values[i];
        }
        // E.g. columns {Subject, UID}, values {'Lunch', 'u1'} and rowId "5" give update main set
        // Subject='Lunch' where ROWID=?, with 5 bound.
        if (rowId != null) {
            this.database.execSQL("update main set " + list + " where ROWID=?", new Object[]{rowId});
            return rowId;
        }
        this.database.execSQL("insert into main (" + names + ") values (" + list + ")");
        // One row with one column, so the text is just the new ROWID with no separators.
        return queryToText("select last_insert_rowid()");
    }

    public String assignUid(int rowId) {
        String uid = new AppUtils().newUid();
        this.database.execSQL("update main set UID=? where ROWID=?", new Object[]{uid, rowId});
        return uid;
    }

    @Override
    public String getColumnName(int index) {
        if (this.columnNames == null) {
            // The rows don't matter here; the cursor carries the table's column names even when no
            // row matches.
            Cursor cursor = this.database.rawQuery("select * from main where ROWID=0", null);
            this.columnNames = cursor.getColumnNames();
            cursor.close();
        }
        return (index >= this.columnNames.length) ? "" : this.columnNames[index];
    }

    /** Rows joined by getSeparator(0), columns by getSeparator(1); NULL gives "". */
    @Override
    public String queryToText(String sql) {
        StringBuilder sb = new StringBuilder();
        Cursor cursor = this.database.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            // A row separator comes before each row once there is text, so none trails. A NULL
            // field still gets its column separator: rows (1,'a') and (2,NULL) give 1, col, a,
            // row, 2, col.
            if (sb.length() > 0)
                sb.append(this.rowSeparator);
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                if (i > 0)
                    sb.append(this.columnSeparator);
                if (!cursor.isNull(i))
                    sb.append(cursor.getString(i));
            }
        }
        cursor.close();
        return sb.toString();
    }

    @Override
    public void execute(String sql) {
        this.database.execSQL(sql);
    }
}
