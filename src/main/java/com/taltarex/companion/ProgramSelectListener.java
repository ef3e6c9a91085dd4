/*
 * Looks up the Program id for the code in the clicked button's tag, saves it as the "program"
 * preference, then closes the purchase screen.
 */
package com.taltarex.companion;

import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;

import com.taltarex.util.RemoteLogger;

final class ProgramSelectListener implements View.OnClickListener {
	final PurchaseListAdapter adapter;

	ProgramSelectListener(PurchaseListAdapter purchaseListAdapter) {
		this.adapter = purchaseListAdapter;
	}

	public void onClick(View v) {
		String code = (String) v.getTag();

		RunDatabase db = new RunDatabase(this.adapter.purchase);

		LockedDatabase session = db.openWritableSession();
		try {
			RemoteLogger.log("PROG", "Setting prog code: " + code);
			Cursor c = session
					.rawQuery("SELECT id FROM Program WHERE code = ?", new String[] {
							code });
			long id = 0;
			// With no matching row, moveToFirst fails and getLong throws, so neither the
			// preference is written nor finish reached.
			c.moveToFirst();
			id = c.getLong(0);
			c.close();
			RemoteLogger.log("PROG", "Setting prog id: " + id);
			PreferenceManager.getDefaultSharedPreferences(this.adapter.purchase).edit()
					.putLong("program", id).commit();
		} finally {
			session.close();
			db.close();
		}
		this.adapter.purchase.finish();
	}
}
