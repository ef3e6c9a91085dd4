/*
 * Shows one row per entry of the activity's announcers array, each with a checkbox, title,
 * description and settings button. getView binds every row to its Announcement through new
 * AnnouncerCheckListener and AnnouncerClickListener objects, so toggles and clicks act on the
 * announcement currently shown.
 */
package com.taltarex.companion.announce;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.taltarex.companion.R;

/**
 * Lists activity.announcers in array order; item ids are positions and are not stable.
 */
class AnnouncerListAdapter extends BaseAdapter {
	final AnnouncePrefActivity activity;

	AnnouncerListAdapter(AnnouncePrefActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public Object getItem(int position) {
		return getAnnouncer(position);
	}

	@Override
	public int getCount() {
		return activity.announcers.length;
	}

	public Announcement getAnnouncer(int position) {
		return activity.announcers[position];
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// Recycled rows are reused and only rebound; inflation happens only when no view is
		// supplied.
		if (view == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			view = inflater.inflate(R.layout.pref_announce, parent, false);
		}

		Announcement announcement = getAnnouncer(position);
		CheckBox check = (CheckBox) view.findViewById(R.id.enabled);
		// The listener is swapped before setChecked so a recycled row's old listener cannot write
		// this state into the previous announcement; the new listener then receives the value the
		// announcement already holds.
		check.setOnCheckedChangeListener(new AnnouncerCheckListener(this, announcement));
		check.setChecked(announcement.isEnabled());

		TextView title = (TextView) view.findViewById(R.id.title);
		TextView description = (TextView) view.findViewById(R.id.description);
		ImageButton settings = (ImageButton) view.findViewById(R.id.settings);
		settings.setOnClickListener(new AnnouncerClickListener(this, announcement));
		settings.setVisibility(announcement.hasSettings() ? View.VISIBLE : View.GONE);
		title.setText(announcement.getTitle());
		description.setText(announcement.getDescription());
		return view;
	}
}
