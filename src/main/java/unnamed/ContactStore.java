/*
 * The server store: DatabaseAccess plus folder lookup by position and SQL commands sent without
 * waiting for a result.
 */
package unnamed;

/** The own server as a store: the table access the sync uses, plus folders and fire-and-forget commands. */
public interface ContactStore extends DatabaseAccess {
    String getFolder(int position);

    void sendCommand(String sql);
}
