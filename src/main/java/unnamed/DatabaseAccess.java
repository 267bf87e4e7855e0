/*
 * Record access that the local stores and the server share: save a row, name a column by position,
 * query to text and run SQL.
 */
package unnamed;

/** A table that the sync reads and writes: the local stores and the own server alike. */
public interface DatabaseAccess {
    String saveRecord(String[] columns, String[] values, String rowId);

    String getColumnName(int index);

    String queryToText(String sql);

    void execute(String sql);
}
