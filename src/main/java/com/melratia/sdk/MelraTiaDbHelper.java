/*
 * Keeps actions in a SQLite table so they can be sent later. saveAction turns an action's map into
 * text in the definition column. getPendingActions turns each stored row back into an action and
 * hands it, with its row id, to a receiver. deletePendingAction removes a row by that id. Each
 * method opens its own database and closes it before returning.
 */
package com.melratia.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Map;

public class MelraTiaDbHelper extends SQLiteOpenHelper {
	
    private static final int DB_VERSION = 1;
	public MelraTiaDbHelper(Context context) {
		super(context, "MelraTia", null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// A new database counts as version 0, so the table is built only by the upgrade path.
		onUpgrade(db, 0, DB_VERSION);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int old_version, int new_version) {
		if(db.isReadOnly()) {
			getWritableDatabase().close();
		}
		else {
			// Case 0 has no break and falls into default, which does nothing.
			switch(old_version) {
			case 0:
				db.execSQL("CREATE TABLE PendingActions(" +
						"id INTEGER PRIMARY KEY ASC, " +
						"definition VARCHAR(1024)" +
						");");
			default:
				//do nothing
			}
		}
	}
	
	public void saveAction(Action action) {
		ContentValues values = new ContentValues();
		values.put("definition", _getActionString(action));
		
		SQLiteDatabase db = this.getWritableDatabase();
        try {
            Log.i("MINT", "Saving action to database: " + action);
            db.insert("PendingActions", null, values);
            Log.i("MINT", "Saved action to database: " + action);
        }
        finally {
        	db.close();
        }
	}

	private static String _getActionString(Action action) {
		return Utils.serializeMap(action.asMap());
	}
	
	public void getPendingActions(IActionReceiver receiver) {
		SQLiteDatabase db = this.getReadableDatabase();
        String [] columns = { "definition", "id" };
        Cursor cursor = db.query("PendingActions", columns, null, null, null, null, null);
        try {
	        if(cursor.moveToFirst()) {
		        do {
		            Log.i("MINT", "Got action");
		            // Indexes follow the columns array: 0 is definition and 1 is id.
		            receiver.gotAction(cursor.getInt(1), _getActionFromString(cursor.getString(0)));
		        }
		        while(cursor.moveToNext());
	        }
        }
        finally {
	        cursor.close();
        	db.close();
        }
	}

	private Action _getActionFromString(String definition) {
		Map<String, String> map = Utils.deserializeMap(definition);
		return new Action(map);
	}
	
	public void deletePendingAction(int id) {
		SQLiteDatabase db = this.getWritableDatabase();
        try {
			// The id is bound as text, for example 7 becomes "7".
			db.delete("PendingActions", "id = ?", new String[] { "" + id });
        }
        finally {
        	db.close();
        }
	}
}
