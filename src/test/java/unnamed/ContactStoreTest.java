/*
 * Saves one contact whose chosen fields hold text with a comma and a line break, exports it as a
 * vCard and parses that back, checking that each value survives the round trip unchanged.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void exportedVCardReadsBack() {
        SqliteContactStore store = new SqliteContactStore(context);
        String[] names = store.getFieldNames();
        String[] vals = new String[names.length];
        // Indices into the getFieldNames() array; only these slots get values, and the others stay
        // null.
        int[] filled = {39, 34, 22, 7, 8, 5, 43, 16, 28, 4, 18, 30, 37, 10, 35, 11, 12, 13, 14, 15, 23, 27, 55, 59};
        // Values with a comma and a line break, as a note or a street address has.
        for (int i : filled) vals[i] = "'v" + i + ", and\nmore'";
        String id = store.saveRecord(names, vals.clone(), null);
        String[] back = store.parseVCard(store.exportVCard(id));
        // The expected text has no single quotes, because saveRecord takes each value as a quoted
        // SQL-style literal.
        for (int i : filled) assertEquals("field " + i, "v" + i + ", and\nmore", back[i]);
    }
}
