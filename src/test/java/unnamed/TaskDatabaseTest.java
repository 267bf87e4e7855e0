package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TaskDatabaseTest {
    @Test
    public void doneRecurringTaskMakesNextOccurrence() {
        TaskDatabase db = new TaskDatabase(RuntimeEnvironment.getApplication());
        db.createTable();
        String[] cols = "Start,End,Subject,RecurrenceType,Interval,Status,UID".split(",");
        String id = db.saveRecord(cols, new String[]{"'2024-03-04'", "'2024-03-05'", "'Pay'", "'1'", "'2'", "'0'", "'u1'"}, null);
        // as the task list marks a task done: every column again, Status '2'
        db.saveRecord(cols, new String[]{"'2024-03-04'", "'2024-03-05'", "'Pay'", "'1'", "'2'", "'2'", "'u1'"}, id);
        String r = AppUtils.getSeparator(0), f = AppUtils.getSeparator(1);
        assertEquals("2024-03-04" + f + "2" + f + "0" + r + "2024-03-06" + f + "2024-03-07" + f + "0" + f + "1",
                db.queryToText("select Start,Status,RecurrenceType from main where ROWID=" + id)
                        + r + db.queryToText("select Start,End,Status,RecurrenceType from main where ROWID>" + id));
    }
}
