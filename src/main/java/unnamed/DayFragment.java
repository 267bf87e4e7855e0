/*
 * Sets up the shared calendar screen for the day view: a seven-cell week grid, a first cell found
 * by stepping back from the given date, paging by whole weeks from selectedDate, and "0" returned
 * as otherView.
 */
package unnamed;

import com.telsanor.winpim.R;

import java.util.Date;

/** The day view: the week strip (Sunday to Saturday) around the day, the day's date and its events. */
public class DayFragment extends CalendarFragment {
    @Override
    public int layout() { return R.layout.fragment_day; }
    @Override
    public int grid() { return R.id.gridWeek; }
    @Override
    public int cellCount() { return 7; }
    @Override
    public Date firstCell(Date date) { return utils.addDays(date, -((utils.getDayOfWeek(date) + 1) % 7)); }
    @Override
    public Date step(int n) { return utils.addDays(selectedDate, 7 * n); }
    @Override
    public String otherView() { return "0"; }
}
