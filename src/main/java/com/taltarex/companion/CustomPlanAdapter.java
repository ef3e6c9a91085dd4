package com.taltarex.companion;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * One row per previous custom plan: its name, a button that runs it again and one that deletes it.
 */
class CustomPlanAdapter extends BaseAdapter {
	final CustomRun activity;
	final ListView listView;

	CustomPlanAdapter(CustomRun activity, ListView listView) {
		this.activity = activity;
		this.listView = listView;
	}

	@Override
	public int getCount() {
		return activity.planDefs.length;
	}

	@Override
	public Object getItem(int position) {
		return activity.planDefs[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout row = new LinearLayout(activity);
		row.setOrientation(LinearLayout.HORIZONTAL);
		TextView name = new TextView(activity);
		name.setText(activity.planDefs[position].getName());
		row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		row.addView(rowButton("Run", new EditIntervalListener(this, position)));
		row.addView(rowButton("Delete", new DeleteIntervalListener(this, position)));
		return row;
	}

	private Button rowButton(String label, View.OnClickListener listener) {
		Button button = new Button(activity);
		button.setText(label);
		// Not focusable, so a tap on the rest of the row still reaches the list's item listener.
		button.setFocusable(false);
		button.setOnClickListener(listener);
		return button;
	}
}
