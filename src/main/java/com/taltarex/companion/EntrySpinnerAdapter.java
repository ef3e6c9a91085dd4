/*
 * Spinner adapter over a fixed array of ScreenKey entries that shows each entry's value text in
 * the platform's simple spinner layouts. Android calls getCount, getItem and getItemId to track
 * the selection, and getView or getDropDownView to draw the closed and open spinner. Both drawing
 * methods reuse a recycled view when one is passed in and only replace the text of its text1
 * label.
 */
package com.taltarex.companion;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

class EntrySpinnerAdapter extends BaseAdapter implements SpinnerAdapter {
	final OpenScreen screen;

	EntrySpinnerAdapter(OpenScreen screen, ScreenKey[] items) {
		super();
		this.screen = screen;
		this.items = items;
	}

	private final ScreenKey[] items;

	@Override
	public int getCount() {
		return items.length;
	}

	@Override
	public long getItemId(int index) {
		// Ids come from the entry's hashCode, so two entries with equal hashes share an id.
		return getEntry(index).hashCode();
	}

	public ScreenKey getEntry(int index) {
		return items[index];
	}

	@Override
	public Object getItem(int position) {
		return getEntry(position);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = screen.getLayoutInflater().inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
		}
			TextView title =	((TextView) convertView.findViewById(android.R.id.text1));
		
		title.setText(getEntry(position).value);
		return convertView;
		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = screen.getLayoutInflater().inflate(android.R.layout.simple_spinner_item, null);
		}		
			TextView title =	((TextView) convertView.findViewById(android.R.id.text1));
		
		title.setText(getEntry(position).value);
		return convertView;
	}
}
