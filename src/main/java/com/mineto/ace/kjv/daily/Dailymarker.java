/*
 * A plain holder for one read-day record: an id plus year, month and day, set and read without
 * checks. ActivityDailyReadingDatePicker reads only the day to mark a cell.
 */
package com.mineto.ace.kjv.daily;

/**
 * One day marked as read in DailyMarks. dmonth is 1-based, as ActivityDailyReading stores it.
 */
public class Dailymarker {
	private long id;
	private int dyear;
	private int dmonth;
	private int dday;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getDyear() {
		return dyear;
	}

	public void setDyear(int dyear) {
		this.dyear = dyear;
	}

	public int getDmonth() {
		return dmonth;
	}

	public void setDmonth(int dmonth) {
		this.dmonth = dmonth;
	}

	public int getDday() {
		return dday;
	}

	public void setDday(int dday) {
		this.dday = dday;
	}
}
