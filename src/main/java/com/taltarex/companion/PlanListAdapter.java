/*
 * Binds plan rows from a cursor into the plan chooser list. A non-null column 2 marks a plan
 * completed, column 3 holds a PlanPurchaseState name and column 4 holds a code checked with
 * isCodeUpgraded. The constructor runs findLastCompletedIndex once to set nextPlanId, which
 * bindView uses to mark the current plan. A week number in the plan name picks the colour of the
 * row's bar.
 */
package com.taltarex.companion;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class PlanListAdapter extends CursorAdapter {
	final PlanChooserScreen screen;
	private int nextPlanId;
	/**
	 * Matches text such as Wk 3 or Week 12; group 2 holds the digits.
	 */
	private final Pattern weekPattern = Pattern.compile("W(ee)?k\\s([0-9]+)");

	PlanListAdapter(PlanChooserScreen screen, Cursor cursor) {
		super(screen, cursor);
		this.screen = screen;
		findLastCompletedIndex();
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View row = inflater.inflate(R.layout.planchooser_row, parent, false);
		bindView(row, context, cursor);
		return row;
	}

	@Override
	public void bindView(View row, Context context, Cursor cursor) {
		TextView planName = (TextView) row.findViewById(R.id.label_PlanLabelId);
		TextView descriptionView = (TextView) row.findViewById(R.id.description_PlanDescriptionId);
		int position = cursor.getPosition();
		final int id = cursor.getInt(cursor.getColumnIndex("_id"));

		if (Build.VERSION.SDK_INT > 10) {
			// the photo button is only offered from API level 11 on
			ImageView photoButton = (ImageView) row.findViewById(R.id.photoButtonId);
			photoButton.setOnClickListener(new PlanIconClickListener(this, position, id));
			photoButton.setVisibility(View.VISIBLE);
		}
		final String name = cursor.getString(cursor.getColumnIndex("name"));

		planName.setText(name);
		descriptionView.setText(cursor.getString(cursor.getColumnIndex(screen.descriptionColumn)));
		planName.setTag(id);

		final ImageView statusView = (ImageView) row.findViewById(R.id.status_PlanStatusId);
		final Matcher matcher = weekPattern.matcher(name);
		if (matcher.find()) {
			String weeknum = matcher.group(2);

			if (weeknum != null && weeknum.length() > 0) {
				// Colours cycle every six weeks, so rowColors needs at least six entries; Week 8
				// uses index 2.
				row.findViewById(R.id.colourbar).setBackgroundColor(screen.rowColors[Integer.parseInt(weeknum) % 6]);
			}
		} else {
			row.findViewById(R.id.colourbar).setBackgroundColor(Color.TRANSPARENT);
		}
		boolean completed = !cursor.isNull(2);

		// valueOf throws IllegalArgumentException if column 3 is not the exact name of a
		// PlanPurchaseState constant.
		PlanPurchaseState state = Enum.valueOf(PlanPurchaseState.class, cursor.getString(3));

		boolean anonymous = screen.unlocked;
		boolean bought = ((TaltaRex) screen.getApplication()).isCodeUpgraded(cursor.getString(4));

		// An upgrade code or an unlocked screen overrides the stored state, and the plan is shown
		// as available.
		PlanPurchaseState effectiveState = bought || anonymous ? PlanPurchaseState.AVAILABLE : state;

		switch (effectiveState) {
		case AVAILABLE:
			// marks the first plan after the last completed one
			if ((id == nextPlanId) && (!screen.funProgram)) {
				statusView.setImageResource(R.drawable.currentmarker);
			} else {
				statusView.setImageResource(completed ? R.drawable.completed : R.drawable.plans_arrowmarker);
			}
			planName.setTextColor(Color.BLACK);
			break;
		case PURCHASE_REQURED:
			statusView.setImageResource(R.drawable.purchaserequired);
			planName.setTextColor(Color.GRAY);
			break;
		case PENDING:
			statusView.setImageResource(R.drawable.loading);
			planName.setTextColor(Color.GRAY);
			break;
		}
	}

	/**
	 * Walks every row and returns the index of the last completed one, or -1 when no row is
	 * completed or the cursor is empty.
	 */
	public int findLastCompletedIndex() {
		Cursor cursor = getCursor();
		int lastCompleted = -1;

		if (cursor.moveToFirst()) {
			int counter = 0;

			do {
				boolean isCompleted = !cursor.isNull(2);

				if (!isCompleted) {
					// Records an open row only when it directly follows the latest completed row
					// seen so far. For rows completed, completed, open, open, completed, open,
					// nextPlanId ends as row 5's id and the method returns 4; with no completed
					// rows the first row is chosen.
					if (counter == lastCompleted + 1) {
						nextPlanId = cursor.getInt(cursor.getColumnIndex("_id"));
					}
				} else {
					lastCompleted = counter;
				}
				counter++;
			} while (cursor.moveToNext());
		}

		return lastCompleted;
	}
}
