package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.telsanor.winpim.EventActivity;
import com.telsanor.winpim.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FragmentsTest {
    @Test
    public void monthShowsRepeatingEventOnItsDaysExceptLeftOut() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.activity_main);
        // Every week on Monday and Wednesday from Mon 2024-05-06 to 2024-05-29, without 2024-05-15.
        new CalendarStore(activity).database.execSQL("insert into main (Start,End,Subject,RecurrenceType,Interval,DayOfWeekMask,PatternEndDate,ExceptList)"
                + " values ('2024-05-06 09:00','2024-05-06 10:00','Swim',2,1,5,'2024-05-29','2024-05-15')");
        CalendarFragment month = new CalendarFragment();
        activity.getFragmentManager().beginTransaction().add(R.id.body, month).commitNow();
        AppUtils utils = new AppUtils();
        month.showDate(utils.parseDate("2024-05-20"));

        List<Integer> marked = new ArrayList<>();
        for (int i = 0; i < 42; i++) if (month.days[i].size() > 0) marked.add(utils.addDays(month.baseDate, i).getDate());
        assertEquals("[6, 8, 13, 20, 22, 27, 29]", marked.toString());

        ListView events = (ListView) month.getView().findViewById(R.id.lvEvents);
        events.performItemClick(null, 0, 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(EventActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("2024-05-20", opened.getStringExtra("date"));
    }
}
