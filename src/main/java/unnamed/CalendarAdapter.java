/*
 * Adapts a one-week strip for a grid: seven cells, each showing the day of month for baseDate plus
 * its position, an optional lunar or festival line, a dot when that day's mark is non-empty, and
 * colors for the selected cell, today and the two edge columns. The nested NoteListAdapter fills
 * two-line list rows from maps, either as colored subject rows or as plain rows built from
 * separator-split fields and note settings read once in its constructor. Both adapters rely on
 * AppUtils for date arithmetic, parsing and formatting.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.telsanor.winpim.R;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class CalendarAdapter extends BaseAdapter {
    /**
     * Needed for resource colors in getView.
     */
    public Context context;
    public AppUtils dateHelper;
    /**
     * Captured once at construction, so a strip kept across midnight still highlights the old day.
     */
    public Date today;
    /**
     * First day of the strip; cell n shows baseDate plus n days.
     */
    public Date baseDate = null;
    /**
     * One shared instance, re-pointed with setDate for each cell, so it only holds the last
     * rendered day.
     */
    public CalendarFields lunarInfo = null;
    public LayoutInflater inflater = null;
    /**
     * One entry per cell; a non-empty string shows the dot. It stays null until setMarks or the
     * first inflation in getView fills it.
     */
    public String[] marks = null;
    public boolean showLunar = false;
    /**
     * Cell position drawn as selected; -1 matches no cell.
     */
    public int selectedIndex = -1;

    public CalendarAdapter(Context context, Date baseDate) {
        this.today = new Date(System.currentTimeMillis());
        this.lunarInfo = new CalendarFields();
        this.dateHelper = new AppUtils();
        this.context = context;
        this.baseDate = baseDate;
        this.inflater = LayoutInflater.from(context);
        this.lunarInfo.displayMode = 2;
        // Read once here, so toggling the lunar setting later needs a new adapter.
        this.showLunar = this.dateHelper.isLunarEnabled();
    }

    public void setMarks(String[] marks) {
        this.marks = marks;
    }

    /**
     * daysBetween must give an index inside marks, or the lookup throws.
     */
    public String getMark(Date day) {
        // The offset comes from dateHelper.daysBetween against baseDate, and marks must already be
        // set or filled by getView.
        int d = this.dateHelper.daysBetween(day, this.baseDate);
        return this.marks[d];
    }

    /**
     * Caches the three child views of an inflated week_title cell in the view's tag, so recycled
     * cells skip findViewById.
     */
    public class DayViewHolder {
        public TextView dayView;
        public TextView lunarView;
        public ImageView markView;

        public DayViewHolder(TextView dayView, TextView lunarView, ImageView markView) {
            this.dayView = dayView;
            this.lunarView = lunarView;
            this.markView = markView;
        }
    }

    /**
     * Rebuilds the view's current text as a Spannable, so it must run after setText. A
     * ForegroundColorSpan wins over the TextView's text color, so the red stays even after getView
     * later calls setTextColor on the same view.
     */
    public void applyRedSpan(TextView textView) {
        String title = textView.getText().toString();
        Spannable styled = new SpannableString(title);
        // The span covers the whole text.
        styled.setSpan(new ForegroundColorSpan(Color.RED), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(styled, TextView.BufferType.SPANNABLE);
    }

    public Date getBaseDate() {
        return this.baseDate;
    }

    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }

    public void setBaseDate(Date baseDate) {
        this.baseDate = baseDate;
    }

    @Override // android.widget.Adapter
    public int getCount() {
        // Fixed at seven: one cell per day of the week, whatever the data.
        return 7;
    }

    @Override // android.widget.Adapter
    public Object getItem(int position) {
        // The position itself, boxed; the cell's date is derived from baseDate in getView rather
        // than stored.
        return new Integer(position);
    }

    @Override // android.widget.Adapter
    public long getItemId(int position) {
        return position;
    }

    @Override // android.widget.Adapter
    public View getView(int position, View convertView, ViewGroup group) {
        DayViewHolder holder;
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.week_title, null);
            holder = new DayViewHolder((TextView) convertView.findViewById(R.id.title_day), (TextView) convertView.findViewById(R.id.title_lunar), (ImageView) convertView.findViewById(R.id.title_img));
            convertView.setTag(holder);
            // Filling seven empty strings on first inflation lets marks[position] below work when
            // setMarks was never called.
            if (this.marks == null) {
                this.marks = new String[7];
                for (int i = 0; i <= 6; i++) {
                    this.marks[i] = "";
                }
            }
        } else {
            holder = (DayViewHolder) convertView.getTag();
        }
        // The cell date is baseDate plus position days, e.g. position 3 on a Monday base gives
        // Thursday.
        Date d = this.dateHelper.addDays(this.baseDate, position);
        // Date.getDate gives the day of the month, 1 to 31.
        holder.dayView.setText("" + d.getDate());
        if (this.showLunar) {
            this.lunarInfo.setDate(d);
            // A festival of level above 1 replaces the lunar day text; level 1 keeps the lunar day
            // text but paints it red.
            if (this.lunarInfo.getFestival().length() > 0 && this.lunarInfo.getFestivalLevel() > 1) {
                holder.lunarView.setText(this.lunarInfo.getFestival());
            } else {
                holder.lunarView.setText(this.lunarInfo.getLunarDayText());
                if (this.lunarInfo.getFestivalLevel() == 1) {
                    applyRedSpan(holder.lunarView);
                }
            }
        } else {
            // The hidden lunar line takes no space.
            holder.lunarView.setVisibility(View.GONE);
        }
        // Assumes marks has at least seven entries, since position runs 0 to 6.
        if (this.marks[position].length() > 0) {
            holder.markView.setImageResource(R.drawable.dot8);
        } else {
            holder.markView.setImageResource(R.drawable.empty_8);
        }
        // Starts transparent and is applied to every cell, so a recycled view drops an earlier
        // selection background.
        int colorCode = Color.TRANSPARENT;
        if (position == this.selectedIndex) {
            // White, for contrast against the selected background.
            holder.dayView.setTextColor(Color.WHITE);
            holder.lunarView.setTextColor(Color.WHITE);
            // A zero day gap from today picks the highlight color; any other selected day gets the
            // normal color.
            if (this.dateHelper.daysBetween(d, this.today) == 0) {
                colorCode = this.context.getResources().getColor(R.color.hightlight);
            } else {
                colorCode = this.context.getResources().getColor(R.color.normal);
            }
        } else if (this.dateHelper.daysBetween(d, this.today) == 0) {
            // Today, when not selected, keeps a transparent background and only turns its text
            // red.
            holder.dayView.setTextColor(Color.rgb(255, 59, 48));
            holder.lunarView.setTextColor(Color.rgb(255, 59, 48));
        } else {
            // The first and last columns use gray and the others black.
            if (position != 0 && position != 6) {
                holder.dayView.setTextColor(Color.BLACK);
                holder.lunarView.setTextColor(Color.BLACK);
            } else {
                holder.dayView.setTextColor(Color.GRAY);
                holder.lunarView.setTextColor(Color.GRAY);
            }
        }
        convertView.setBackgroundColor(colorCode);
        return convertView;
    }

    /**
     * coloredStyle picks the mode. Colored rows read the subject, time_loc and style keys. Plain
     * rows split time_loc on separator and need at least seven fields.
     */
    public static class NoteListAdapter extends SimpleAdapter {
        public Context context;
        /**
         * Which time_loc field holds the date shown in plain, non-diary mode: 2 or 6.
         */
        public int dateIndex;
        /**
         * True when the note preferences hold any value under the diary key.
         */
        public boolean isDiary;
        public List<Map<String, Object>> items;
        public LayoutInflater inflater = null;
        /**
         * Non-null only in colored mode; getView checks it to choose the row format.
         */
        public CalendarStore colorStyles = null;
        public AppUtils dateHelper = null;
        public NoteDatabase noteStore = null;
        /**
         * Label put before the formatted date: created or modified time.
         */
        public String timeLabel = null;
        public String separator = null;

        public NoteListAdapter(Context context, List<Map<String, Object>> data, int resource, String[] from, int[] to, boolean coloredStyle) {
            super(context, data, resource, from, to);
            this.inflater = LayoutInflater.from(context);
            this.context = context;
            this.items = data;
            this.dateHelper = new AppUtils();
            if (coloredStyle) {
                this.colorStyles = new CalendarStore(context);
                this.colorStyles.loadSettings();
                // Returning early leaves noteStore, separator and timeLabel null, so plain rows
                // must never be rendered in this mode.
                return;
            }
            this.noteStore = new NoteDatabase(this.context);
            this.separator = AppUtils.getSeparator(1);
            SharedPreferences settings = this.context.getSharedPreferences("note", Context.MODE_PRIVATE);
            this.isDiary = settings.getString("diary", null) != null;
            // Sort defaults to 2; only 1 selects the creation time at field 6, and any other
            // value, the default included, selects field 2 with the modify-time label.
            int sort = settings.getInt("sort", 2);
            String dateName;
            if (sort != 1) {
                this.dateIndex = 2;
                dateName = this.context.getString(R.string.modifytime);
            } else {
                this.dateIndex = 6;
                dateName = this.context.getString(R.string.createtime);
            }
            this.timeLabel = dateName;
        }

        @Override // android.widget.Adapter
        public int getCount() {
            return this.items.size();
        }

        @Override // android.widget.Adapter
        public Object getItem(int position) {
            return this.items.get(position);
        }

        @Override // android.widget.Adapter
        public long getItemId(int position) {
            return position;
        }

        @Override // android.widget.Adapter
        public View getView(int position, View convertView, ViewGroup group) {
            if (convertView == null) {
                // Falls back to the platform two-line item; a recycled view is reused as is.
                convertView = this.inflater.inflate(android.R.layout.simple_list_item_2, group, false);
            }
            TextView t1 = (TextView) convertView.findViewById(android.R.id.text1);
            Map<String, Object> row = this.items.get(position);
            // Appearance, color and background are reset for every row, so a recycled view does
            // not keep a previous row's style colors.
            t1.setTextAppearance(this.context, android.R.style.TextAppearance_Medium);
            t1.setTextColor(Color.BLACK);
            t1.setBackgroundColor(Color.TRANSPARENT);
            TextView t2 = (TextView) convertView.findViewById(android.R.id.text2);
            t2.setTextColor(Color.GRAY);
            if (this.colorStyles != null) {
                t1.setText(row.get("subject").toString());
                t2.setText(row.get("time_loc").toString());
                // A style id of 0 or less leaves the black-on-transparent defaults.
                int styleId = this.dateHelper.toInt(row.get("style").toString());
                if (styleId > 0) {
                    t1.setBackgroundColor(this.colorStyles.textColor(styleId));
                    t1.setTextColor(this.colorStyles.backColor(styleId));
                }
            } else {
                // split takes separator as a regular expression, and limit -1 keeps trailing empty
                // fields, so index 5 exists even when the tags field is empty.
                String[] timeloc = row.get("time_loc").toString().split(this.separator, -1);
                t1.setText(this.dateHelper.getTitle(timeloc[0], timeloc[3]));
                // Diary mode always dates the row from field 4; otherwise the field chosen by sort
                // is used.
                Date date = this.isDiary ? this.dateHelper.parseDate(timeloc[4]) : this.dateHelper.parseDate(timeloc[this.dateIndex]);
                String day = this.isDiary ? this.context.getString(R.string.diary) : this.timeLabel;
                // Diary rows use the short day pattern and the diary label; other rows use the
                // full day pattern and timeLabel.
                String sd = day + " " + this.dateHelper.formatDate(date, this.context.getString(R.string.dateformat), this.isDiary ? this.context.getString(R.string.shortday) : this.context.getString(R.string.fullday), this.context);
                String tags = this.noteStore.normalizeTags(timeloc[5]);
                // Tags are appended only when normalizing leaves non-empty text.
                if (tags.length() > 0) {
                    sd = sd + "; " + tags;
                }
                t2.setText(sd);
            }
            return convertView;
        }
    }
}
