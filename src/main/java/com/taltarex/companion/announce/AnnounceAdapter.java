/*
 * Feeds the preference activity's announcer array into a list, one row per entry, with the row's
 * checkbox bound to the entry's enabled flag and a settings button that runs the entry's own
 * setup. The adapter keeps no copy: it reads count and items from the activity's array on every
 * call.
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

class AnnounceAdapter extends BaseAdapter {

	final AnnouncePrefActivity activity;

	AnnounceAdapter(final AnnouncePrefActivity activity) {
		this.activity = activity;
	}

	@Override
	public Object getItem(final int position) {
		return getAnnouncer(position);
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getView(final int position, View convertView,
			final ViewGroup parent) {
		if (convertView == null) {
			final LayoutInflater vi = activity.getLayoutInflater();
			convertView = vi.inflate(R.layout.announce_item, parent, false);
		}

		final Configurable announcer = getAnnouncer(position);

		final CheckBox cb = (CheckBox) convertView
				.findViewById(R.id.playstatus_enabled);
		// The new listener is attached before setChecked, so on a recycled row the change fires
		// for this row's announcer with its own value. In the other order, the previous row's
		// announcer would receive this row's value.
		cb.setOnCheckedChangeListener(new AnnounceCheckListener(this, announcer));
		cb.setChecked(announcer.isEnabled());

		final TextView titleV = (TextView) convertView
				.findViewById(R.id.rowtitle);
		final TextView summaryV = (TextView) convertView
				.findViewById(R.id.summary);
		final ImageButton settingsB = (ImageButton) convertView
				.findViewById(R.id.settings_button);
		settingsB.setOnClickListener(new AnnounceClickListener(this, announcer));
		// Only entries whose isAvailable is true show the button; the rest use GONE so the button
		// takes no space.
		settingsB
				.setVisibility(announcer.isAvailable() ? View.VISIBLE : View.GONE);

		titleV.setText(announcer.getTitle());
		summaryV.setText(announcer.getSummary());

		return convertView;
	}

	@Override
	public int getCount() {
		return activity.announcers.length;
	}

	public Configurable getAnnouncer(final int position) {
		return activity.announcers[position];
	}
}
