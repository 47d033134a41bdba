/*
 * Shows a month grid of day cells, marks the days that DailyMarks records as read, and returns a
 * tapped day to the caller. onCreate copies the passed Calendar and pins it to day 1. The previous
 * and next buttons move that shared month field and call bindMonth, which rebuilds the cell
 * strings and firstDayPosition together. The click handler needs firstDayPosition to turn a grid
 * position back into a day of the month.
 */
package com.mineto.ace.kjv;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.mineto.ace.kjv.daily.AdapterCalendar;
import com.mineto.ace.kjv.daily.DataHelperDaily;
import com.mineto.ace.kjv.daily.Dailymarker;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The reading-progress calendar: one month in a grid with the days read in green. A chosen day is
 * returned as INTENT_EXTRA_DATE (a Calendar) with RESULT_OK.
 */
public class ActivityDailyReadingDatePicker extends ActionBarThemeActivity {

	private Calendar month;
	private DataHelperDaily dbHelper;
	private AdapterCalendar adapter;
	private TextView monthTitle;
	// Grid position of day 1: the weekday header row plus the blanks before the first weekday.
	private int firstDayPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.daily_date_picker);
		// The extra is required, since the clone call throws without it. Cloning keeps month steps
		// from changing the caller's Calendar.
		month = (Calendar) ((Calendar) getIntent().getSerializableExtra(Consts.INTENT_EXTRA_DATE)).clone();
		// Pinning to day 1 makes DAY_OF_WEEK give the month's first weekday, and adding months
		// never spills a 31st into the next month.
		month.set(Calendar.DAY_OF_MONTH, 1);
		dbHelper = new DataHelperDaily(this);
		monthTitle = findViewById(R.id.calendar_month_title);
		adapter = new AdapterCalendar(this);

		Button btnPrev = findViewById(R.id.btnCalendarPrev);
		btnPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				month.add(Calendar.MONTH, -1);
				bindMonth();
			}
		});
		Button btnNext = findViewById(R.id.btnCalendarNext);
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				month.add(Calendar.MONTH, 1);
				bindMonth();
			}
		});

		GridView grid = findViewById(R.id.grid_calendar);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Header and blank cells are ignored.
				if (position < firstDayPosition) {
					return;
				}
				Calendar picked = (Calendar) month.clone();
				// A month starting on Wednesday has 7 headers plus 3 blanks, so firstDayPosition
				// is 10; position 10 is day 1 and position 24 is day 15.
				picked.set(Calendar.DAY_OF_MONTH, position - firstDayPosition + 1);
				Intent result = new Intent();
				result.putExtra(Consts.INTENT_EXTRA_DATE, picked);
				setResult(RESULT_OK, result);
				finish();
			}
		});
		// The cells are bound before the adapter is attached, so the first layout already shows
		// the month.
		bindMonth();
		grid.setAdapter(adapter);
	}

	/**
	 * Fills the grid: seven weekday names, blanks up to the first weekday, then the days. A day
	 * read is "<day> read", which AdapterCalendar shows as the day in green.
	 */
	private void bindMonth() {
		int year = month.get(Calendar.YEAR);
		int month1 = month.get(Calendar.MONTH) + 1; // DailyMarks months are 1-based
		monthTitle.setText(year + "-" + month1);

		Set<Integer> daysRead = new HashSet<Integer>();
		for (Dailymarker mark : dbHelper.getList4ExampleYearMonth(year, month1)) {
			daysRead.add(mark.getDday());
		}

		List<String> cells = new ArrayList<String>();
		// getShortWeekdays is indexed by Calendar.SUNDAY to SATURDAY, 1 to 7, and leaves index 0
		// empty.
		String[] weekdays = new DateFormatSymbols().getShortWeekdays();
		for (int d = Calendar.SUNDAY; d <= Calendar.SATURDAY; d++) {
			// Names longer than two characters are cut to two, as "Mon" to "Mo".
			cells.add(weekdays[d].length() > 2 ? weekdays[d].substring(0, 2) : weekdays[d]);
		}
		// One blank for each weekday before day 1: none when the month starts on Sunday, six when
		// it starts on Saturday.
		for (int d = Calendar.SUNDAY; d < month.get(Calendar.DAY_OF_WEEK); d++) {
			cells.add("");
		}
		firstDayPosition = cells.size();
		// getActualMaximum gives 28 or 29 for February, so leap years come out right.
		int days = month.getActualMaximum(Calendar.DAY_OF_MONTH);
		for (int day = 1; day <= days; day++) {
			cells.add(daysRead.contains(day) ? day + " read" : "" + day);
		}
		adapter.setContentList(cells);
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		dbHelper.close();
		super.onDestroy();
	}
}
