/*
 * Holds one counter's state, either a plain value or, in tracker mode, two counts shown as a
 * percentage, and builds its date and share text.
 */
package com.ixrobex.counter.model;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CounterV2 {
	
	public static final int COUNTER_LIMIT = 1000000; // 1mil
	
	public static final int MODE_DEFAULT = 0;
	public static final int MODE_TRACKER = 1;
	
	public int id;
	public int groupID;
	public int value = 0;
	public int increment = 1;
	public int mode = MODE_DEFAULT;
	public int trackerValue0;
	public int trackerValue1;
	public String name = "Counter";
	public long date;
	
	public int widgetBackgroundColor;
	public int widgetTickDirection;
	
	public boolean hasFocus;
	
	public CounterLimit limit;
	
	public String getDateString() {
		return new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date(date));
	}
	
	public String getTrackerText() {
		
		if (trackerValue0 <= 0 && trackerValue1 <= 0)
			return "0";
		
		// Gives trackerValue1's share of both counts, truncated: 3 and 1 give 75, and 2 and 1 give
		// 66.
		return (int) (((trackerValue1 * 1.0f) / (trackerValue0 + trackerValue1 * 1.0f)) * 100) + "";
	}
	
	public String getShareText() {
		
		// Only default mode with a limit shows value/limit, while tracker mode lists both counts.
		if (mode == CounterV2.MODE_DEFAULT && limit != null)
			return this.name + ": " + value + "/" + limit.value;
		if (mode == CounterV2.MODE_TRACKER)
			return this.name + ": " + trackerValue0 + " - " + trackerValue1 + " (" + getTrackerText() + "%)";
		else 
			return this.name + ": " + value;
	}
}
