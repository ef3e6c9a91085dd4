/*
 * Binds each history row from a cursor, reading columns by position. A row shows the plan title
 * with a fallback column, a distance and pace summary, a colour strip chosen from a week number in
 * the title, and the completion date and time. Formatting and the colour table come from the
 * owning History activity.
 */
package com.taltarex.companion;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class HistoryCursorAdapter extends CursorAdapter {
	private final Pattern weekPattern = Pattern.compile("W(ee)?k\\s([0-9]+)");

	final History history;

	public HistoryCursorAdapter(History history, Context context, Cursor c) {
		super(context, c);
		this.history = history;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view=View.inflate(context, R.layout.history_row, null);
		bindView(view, context, cursor);
		return view;
	}

	@Override
	public void bindView(View v, Context context, Cursor cursor) {
		TextView title = (TextView)v.findViewById(R.id.row_title);
		TextView date = (TextView)v.findViewById(R.id.row_date_completed);
		TextView summaryText=(TextView) v.findViewById(R.id.row_summary_text_summary);
		// Column 2 holds the plan title, and column 7 is used when it is null.
		String planTitle=cursor.getString(2);
		if (planTitle==null) {
			planTitle = cursor.getString(7);
		}
		title.setText(planTitle); 
		float distance=cursor.getFloat(5) ;
		long totalTime=cursor.getLong(4);
		// Pace is derived from the distance in column 5 and the total time in column 4 by
		// StageCompletion.calcPace.
		summaryText.setText("Distance: "+history.formatter.formatDistance(distance)
				+" "+history.formatter.getDistanceUnitName()
				+" Pace: "+history.formatter.formatPace(StageCompletion.calcPace(distance, totalTime))
				+" "+history.formatter.getPaceUnitName());
		
		// The pattern matches Wk or Week, a space, then digits. For example, "Week 3 Day 1" gives
		// group 2 = "3".
		Matcher matcher = weekPattern.matcher(planTitle);
		View groupIndicator = v.findViewById(R.id.row_group_indicator);
		if (matcher.find()) {
			String weekStr=matcher.group(2);
			// A digit run too long for an int makes parseInt throw NumberFormatException.
			if (weekStr!=null && weekStr.length() > 0 ) {
				// Modulo 6 keeps the index within 0..5, e.g. week 8 uses colour 2, so rowColors
				// needs at least six entries.
				int week = Integer.parseInt(weekStr) % 6; 
				groupIndicator.setBackgroundColor(history.rowColors[week]);
			}
		}
		else {
			// Titles without a week marker get an opaque white strip, so a reused row view loses
			// any earlier colour.
			groupIndicator.setBackgroundColor(0xffffffff);
		}

		// Column 1 is read as epoch milliseconds and shown in the device's date and time formats.
		Date runDate=new Date(cursor.getLong(1));
		date.setText("Completed: "+DateFormat.getDateFormat(history).format(runDate) + " " 
				+ DateFormat.getTimeFormat(history).format(runDate));
	}

}
