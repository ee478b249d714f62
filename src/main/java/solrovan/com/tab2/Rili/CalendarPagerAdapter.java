/*
 * Pages a month calendar in which position p is month p % 12 of year LunarCalendar.getMinYear() +
 * p / 12, running through December of MAX_YEAR. MonthFragment rebuilds its grid from the position
 * stored in its arguments, which survive FragmentStatePagerAdapter recreating it. Each day cell
 * hands focus changes and clicks to the hosting activity, which must be a RiliActivity. Dates
 * found in MyApplication.getSting() are coloured.
 */
package solrovan.com.tab2.Rili;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Calendar;

import solrovan.com.tab2.MyApplication;

/**
 * 一页一个月，从 LunarCalendar.getMinYear() 的一月起。
 */
public class CalendarPagerAdapter extends FragmentStatePagerAdapter {
    private static final int MAX_YEAR = 2100;

    public CalendarPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return MonthFragment.newInstance(position);
    }

    @Override
    public int getCount() {
        // With MIN_YEAR 1900 this is (2100 - 1900 + 1) * 12 = 2412 pages, positions 0 to 2411.
        return (MAX_YEAR - LunarCalendar.getMinYear() + 1) * 12;
    }

    /**
     * 一个月的格子：日期格子带 LunarCalendar 作 tag，触摸即获得焦点，焦点交给 RiliActivity；
     * rili.php 列出的有数据的日期（MyApplication.getSting()）标色。
     */
    public static class MonthFragment extends Fragment {
        private static final int MARKED = Color.rgb(255, 183, 77);
        private static final int FOCUSED = Color.rgb(66, 133, 244);
        private static final String[] WEEK = {"日", "一", "二", "三", "四", "五", "六"};

        static MonthFragment newInstance(int position) {
            MonthFragment fragment = new MonthFragment();
            Bundle args = new Bundle();
            args.putInt("position", position);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            int position = getArguments().getInt("position");
            // Position 13 gives year 1900 + 13 / 12 = 1901 and month 13 % 12 = 1, which is
            // February because Calendar months are 0-based.
            int year = LunarCalendar.getMinYear() + position / 12;
            int month = position % 12;
            final RiliActivity activity = (RiliActivity) getActivity();
            String[] marked = MyApplication.getSting();

            LinearLayout grid = new LinearLayout(activity);
            grid.setOrientation(LinearLayout.VERTICAL);
            LinearLayout row = addRow(grid);
            for (String w : WEEK) {
                addCell(row, w);
            }
            Calendar first = Calendar.getInstance();
            // Clearing drops the current time of day, so only the date set next decides the
            // weekday and the month's length.
            first.clear();
            first.set(year, month, 1);
            // DAY_OF_WEEK is 1 for Sunday, the first entry of WEEK, so lead counts the blank cells
            // before day 1; a month starting on Wednesday has lead 3.
            int lead = first.get(Calendar.DAY_OF_WEEK) - 1;
            int days = first.getActualMaximum(Calendar.DAY_OF_MONTH);
            // Six rows of seven cells fit any month, since at most 6 blanks plus 31 days is 37
            // cells. Blank cells are added too, so every row keeps seven equal columns.
            for (int cell = 0; cell < 42; cell++) {
                if (cell % 7 == 0) row = addRow(grid);
                int day = cell - lead + 1;
                if (day < 1 || day > days) {
                    addCell(row, "");
                    continue;
                }
                TextView text = addCell(row, String.valueOf(day));
                text.setTag(new LunarCalendar(year, month, day));
                text.setFocusable(true);
                text.setFocusableInTouchMode(true);
                text.setOnFocusChangeListener(activity);
                text.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.onCellClick(v);
                    }
                });
                // Builds a key such as 2026-03-05 with a 1-based month; a day is coloured only if
                // getSting holds exactly this string.
                String date = String.format("%04d-%02d-%02d", year, month + 1, day);
                StateListDrawable background = new StateListDrawable();
                // StateListDrawable uses the first state set that matches, so the focused colour
                // must precede the empty set, which matches every state.
                background.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(FOCUSED));
                background.addState(new int[]{}, new ColorDrawable(
                        marked != null && Arrays.asList(marked).contains(date) ? MARKED : Color.TRANSPARENT));
                text.setBackgroundDrawable(background);
            }
            return grid;
        }

        private static LinearLayout addRow(LinearLayout grid) {
            LinearLayout row = new LinearLayout(grid.getContext());
            // Height 0 with weight 1 splits the grid's height equally between the header row and
            // the six week rows.
            grid.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            return row;
        }

        private static TextView addCell(LinearLayout row, String text) {
            TextView cell = new TextView(row.getContext());
            cell.setText(text);
            cell.setGravity(Gravity.CENTER);
            cell.setTextColor(Color.BLACK);
            row.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            return cell;
        }
    }
}
