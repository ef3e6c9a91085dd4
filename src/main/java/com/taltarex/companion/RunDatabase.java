/*
 * Keeps the app's SQLite store of run programs, plans, stages, run completions, per-user sharing
 * rows and purchase authorisations, and builds the schema either fresh in onCreate or step by step
 * in onUpgrade. Static programs are read from raw XML resources with a pull parser into
 * PlanCategory, RunTracker and PlanStage objects, then written back matched by code or stage
 * indicator, so reloading updates existing rows rather than adding copies. Public methods open a
 * LockedDatabase session on one class-wide lock, do their work and close the session in a finally
 * block. Every completion query selects the same columns in the same order, because readCompletion
 * reads them by index and then loads the stage rows itself.
 */
package com.taltarex.companion;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Xml;

import com.taltarex.companion.server.PlanPurchase;
import com.taltarex.companion.sync.SyncHelper;
import com.taltarex.util.RemoteLogger;

import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RunDatabase extends SQLiteOpenHelper {
	/**
	 * Static, so every session handed out by any RunDatabase instance uses this same lock object.
	 */
	private static final Lock dbLock = new ReentrantLock();
	private final Context context;
	/**
	 * Pattern used by parseDate to turn the text completed values of older rows into epoch
	 * milliseconds during the compint backfill.
	 */
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Optional; when null, the start and finish of schema work are simply not reported.
     */
    private UpgradeListener listener;
    /**
     * Set by the first notifyListenerOnce call and never cleared, so onUpgradeStarted fires at
     * most once per helper instance.
     */
    private boolean upgradeNotified = false;

    public RunDatabase(Context context) {
        // The database file is named RunDb at schema version 65; SQLiteOpenHelper compares this
        // with the stored version to decide whether onCreate, onUpgrade or onDowngrade runs.
        super(context, "RunDb", null, 65);
		this.context = context;
	}

	/**
	 * Same as the single-argument constructor, plus a listener told when schema creation or
	 * migration begins and ends.
	 */
	public RunDatabase(Context context, UpgradeListener listener) {
		this(context);
		this.listener = listener;
	}
 
	/**
	 * onCreate calls onUpgrade and both call this, so the flag keeps a fresh install from
	 * reporting the start twice.
	 */
	private void notifyListenerOnce() {
		if (!upgradeNotified) {
            upgradeNotified = true;
            if (listener != null) {
                listener.onUpgradeStarted();
            }
        }
    }

	/**
	 * Builds every table with its current columns, seeds one Authorisations row per product, then
	 * runs onUpgrade from 63 for the remaining step and the static program load. Only the free
	 * product is seeded as available, so it alone gets a device hash from insertAuthorisation.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		notifyListenerOnce();
		db.execSQL("CREATE TABLE PlanStage(id INTEGER PRIMARY KEY ASC, planid INTEGER, ord INTEGER, indicator VARCHAR(2), duration BIGINT, type VARCHAR(20), accumDistance DECIMAL(5,2), accumTime BIGINT, mode VARCHAR(20), distance DECIMAL(5,2), skip BOOLEAN);");
		db.execSQL("CREATE TABLE PlanInstance(id INTEGER PRIMARY KEY ASC, planid INTEGER, programid INTEGER, ord INTEGER, name VARCHAR(80), completed DATE, code VARCHAR(100));");
		db.execSQL("CREATE TABLE Plan(id INTEGER PRIMARY KEY ASC, programid INTEGER, name VARCHAR(80), authcode VARCHAR(10), description VARCHAR(1024), code VARCHAR(100), description_m VARCHAR(1024));"); 
		db.execSQL("CREATE TABLE Program(id INTEGER PRIMARY KEY ASC, name VARCHAR(80), completed DATE, code VARCHAR(100));");
		db.execSQL("CREATE TABLE Authorisations(id INTEGER PRIMARY KEY ASC, authcode VARCHAR(80), name VARCHAR(256), authorisation VARCHAR(80), validation VARCHAR(256),  price VARCHAR(10), source INTEGER NOT NULL DEFAULT 0,  tx VARCHAR(1000) DEFAULT '');");
		db.execSQL("CREATE TABLE PlanCompletion(id INTEGER PRIMARY KEY ASC, instanceid INTEGER, completed DATE, mapdata TEXT, statdata TEXT, " +
				"bitly VARCHAR(80), longlink VARCHAR(255), runCals INTEGER, totalCals INTEGER, " +
				"planPrivacy INTEGER, mapPrivacy INTEGER, hw INTEGER, runTime BIGINT, totalTime BIGINT, runDistance DECIMAL(5,2), " +
				"totalDistance DECIMAL(5,2), upgraded BOOLEAN NOT NULL DEFAULT 0, compint INTEGER, fbPost VARCHAR(10) NOT NULL DEFAULT 'NO', " +
				"fbMessage VARCHAR(1000), notes VARCHAR(1000), name VARCHAR(256));");
		db.execSQL("CREATE TABLE StageCompletion(id INTEGER PRIMARY KEY ASC, plancompid INTEGER, stageid INTEGER, accumDistance DECIMAL(5,2), accumTime BIGINT, openEnded BOOLEAN, indicator VARCHAR(2), type VARCHAR(20));");
		db.execSQL("CREATE TABLE CompletionUser(id INTEGER PRIMARY KEY ASC, completionid INTEGER, username VARCHAR(255), deleted BOOLEAN NOT NULL DEFAULT 0, seen BOOLEAN NOT NULL DEFAULT 0, longlink VARCHAR(255), bitly VARCHAR(80));");
		
		insertAuthorisation(db, "com.taltarex.companion.freelink", "Couch to 5K, weeks 1-2", true, "FREE");
		insertAuthorisation(db, "com.taltarex.companion.upgradecode", "Couch to 5K, weeks 3-9", false, "$1.60");
		insertAuthorisation(db, "com.taltarex.companion.bridgeease", "Bridge to 10K and Ease to 10K", false, "UNAVAILABLE");
		insertAuthorisation(db, "com.taltarex.companion.newten", "10K Starter Plans", false, "$1.60");
		insertAuthorisation(db, "com.taltarex.companion.improver", "5K and 10K IMPROVER plans", false, "$1.60");
		insertAuthorisation(db, "com.taltarex.companion.unlimited", "Unlimited", false, "$3.20");
		// The RESET row carries an empty price and is stored as needing purchase like the other
		// unavailable products.
		insertAuthorisation(db, "RESET", "Restore Purchases", false, "");
		
		// Starting at 63 runs only the final column step, which adds PlanCompletion.reliableCals
		// absent from the CREATE above, and leaves needReseed true so loadStaticPrograms fills the
		// new tables.
		onUpgrade(db, 63, 65);
	}
	
	private void loadStaticPrograms(SQLiteDatabase db) {
		// Each resource is parsed and written on its own; a parse or read error is logged by
		// importStaticProgram and the following resources still load.
		importStaticProgram(db, R.raw.couchto5k);
		importStaticProgram(db, R.raw.bridge210k);
		importStaticProgram(db, R.raw.easyto5k);
		importStaticProgram(db, R.raw.weightto5k);
		importStaticProgram(db, R.raw.improvingyour5k);
		importStaticProgram(db, R.raw.running1k100m);
		importStaticProgram(db, R.raw.newtento13point1);
		importStaticProgram(db, R.raw.easyto10k);
		importStaticProgram(db, R.raw.startingreps);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		notifyListenerOnce();
		// Stays true for every labelled version, so static programs are reloaded after the steps;
		// an old version with no case label goes to default, where no step is applied and nothing
		// is reloaded.
		boolean needReseed = true;
		// Cases fall through so every step from the old version onwards is applied
		switch (oldVersion) {
		case 1:
			// Version 1 had no completion tables, so they are created here with their first, short
			// column sets and widened by later cases.
			db.execSQL("CREATE TABLE PlanCompletion(id INTEGER PRIMARY KEY ASC, instanceid INTEGER, completed DATE);");
			db.execSQL("CREATE TABLE StageCompletion(id INTEGER PRIMARY KEY ASC, plancompid INTEGER, stageid INTEGER, accumDistance DECIMAL(5,2), accumTime BIGINT);");
		case 2:
			// Replaces the free product's validation with the device-bound hash, the same value
			// insertAuthorisation stores for available products, before the rows for the
			// platform's billing test product ids are removed.
			db.execSQL("UPDATE Authorisations set validation = ? WHERE authcode = ?;", new String[]{
					LicenseUtils.hashWithDeviceId("com.taltarex.companion.freelink", context),
					"com.taltarex.companion.freelink"
			});

			db.execSQL("DELETE FROM Authorisations WHERE authcode = ?;", new Object[]{"android.test.purchased"});
			db.execSQL("DELETE FROM Authorisations WHERE authcode = ?;", new Object[]{"android.test.canceled"});
			db.execSQL("DELETE FROM Authorisations WHERE authcode = ?;", new Object[]{"android.test.item_unavailable"});
		case 3:
			db.execSQL("ALTER TABLE Plan ADD COLUMN description VARCHAR(1024);");
			db.execSQL("ALTER TABLE Plan ADD COLUMN code VARCHAR(100);");
			db.execSQL("ALTER TABLE PlanInstance ADD COLUMN code VARCHAR(100);");
			// Fills the new description and code columns of existing plans and sets PlanInstance
			// codes by reading the couch to 5K resource through readPlans.
			importStaticPlans(db);
		case 4:
			// Runs only when the Plan table holds no rows; otherwise this step changes nothing.
			seedIfEmptyCheck(db);
		case 5:
			db.execSQL("ALTER TABLE PlanStage ADD COLUMN mode VARCHAR(20);");
			db.execSQL("ALTER TABLE PlanStage ADD COLUMN distance DECIMAL(5,2);");
			db.execSQL("ALTER TABLE StageCompletion ADD COLUMN openEnded BOOLEAN;");
			// Adds the bridge/ease product as needing purchase; refreshNewtenAuthorisation later
			// depends on this row being present.
			addBridgeEaseAuthorisation(db);
		case 6:
		case 7:
			// Version 7 databases lacked the improver product row; version 8 only needs its
			// display name corrected by the next step.
			insertAuthorisation(db, "com.taltarex.companion.improver", "5K and 10K IMPROVER plans", false, "$1.60");
		case 8:
			db.execSQL("UPDATE Authorisations SET name = '5K and 10K IMPROVER plans' WHERE authcode = ?;", new String[]{"com.taltarex.companion.improver"});
		case 9:
			db.execSQL("ALTER TABLE PlanCompletion ADD COLUMN mapdata TEXT;");
		case 10:
			db.execSQL("ALTER TABLE PlanCompletion ADD COLUMN bitly VARCHAR(80);");
		case 11:
			db.execSQL("ALTER TABLE PlanCompletion ADD COLUMN longlink VARCHAR(255);");
		case 12:
		case 13:
			db.execSQL("ALTER TABLE Program ADD COLUMN code VARCHAR(100);");
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
			// Recreates the 10K starter row, copying the bridge/ease availability state onto it.
			refreshNewtenAuthorisation(db);
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
		case 29:
			db.execSQL("ALTER TABLE PlanCompletion ADD COLUMN statdata TEXT;");
		case 30:
		case 31:
		case 32:
			db.execSQL("ALTER TABLE PlanCompletion ADD COLUMN runCals INTEGER;");
			db.execSQL("ALTER TABLE PlanCompletion ADD COLUMN totalCals INTEGER;");
		case 33:
			// Existing completions get privacy level 4 by default; new ones take the completion's
			// own or the sync settings' level in saveCompletion.
			db.execSQL("ALTER TABLE PlanCompletion ADD COLUMN planPrivacy INTEGER NOT NULL DEFAULT 4;");
			db.execSQL("ALTER TABLE PlanCompletion ADD COLUMN mapPrivacy INTEGER NOT NULL DEFAULT 4;");
			db.execSQL("CREATE TABLE CompletionUser(id INTEGER PRIMARY KEY ASC, completionid INTEGER, username VARCHAR(255), deleted BOOLEAN NOT NULL DEFAULT 0, seen BOOLEAN NOT NULL DEFAULT 0, longlink VARCHAR(255), bitly VARCHAR(80));");
			db.execSQL("ALTER TABLE PlanCompletion ADD COLUMN hw INTEGER NOT NULL DEFAULT 0;");
		case 34:
		case 35:
		case 36:
		case 37:
			db.execSQL("ALTER TABLE PlanCompletion ADD COLUMN runTime BIGINT");
			db.execSQL("ALTER TABLE PlanCompletion ADD COLUMN totalTime BIGINT");
			db.execSQL("ALTER TABLE PlanCompletion ADD COLUMN runDistance DECIMAL(5,2)");
			db.execSQL("ALTER TABLE PlanCompletion ADD COLUMN totalDistance DECIMAL(5,2)");
		case 38:
			db.execSQL("ALTER TABLE PlanStage ADD COLUMN skip BOOLEAN;");
		case 39:
			db.execSQL("ALTER TABLE PlanCompletion ADD COLUMN upgraded BOOLEAN NOT NULL DEFAULT 0");
		case 45:
		case 46:
			db.execSQL("ALTER TABLE StageCompletion ADD COLUMN indicator VARCHAR(2)");
			db.execSQL("ALTER TABLE StageCompletion ADD COLUMN type VARCHAR(20)");
			// Copies each stage's indicator and type from its PlanStage definition onto existing
			// StageCompletion rows, so readCompletion can rebuild stages from StageCompletion
			// alone.
			db.execSQL("UPDATE StageCompletion set indicator = (SELECT indicator from PlanStage where PlanStage.id = StageCompletion.stageid), type = (SELECT type from PlanStage where PlanStage.id = StageCompletion.stageid)");
			db.execSQL("ALTER TABLE Plan ADD COLUMN description_m VARCHAR(1024)");
		case 47:
			db.execSQL("ALTER TABLE Authorisations ADD COLUMN price VARCHAR(10)");
			// The price column is new at this step, so every known product row gets its display
			// price filled in here.
			db.execSQL("UPDATE Authorisations SET price = 'FREE' where authcode = 'com.taltarex.companion.freelink'");
			db.execSQL("UPDATE Authorisations SET price = '$1.60' where authcode = 'com.taltarex.companion.upgradecode'");
			db.execSQL("UPDATE Authorisations SET price = 'UNAVAILABLE' where authcode = 'com.taltarex.companion.bridgeease'");
			db.execSQL("UPDATE Authorisations SET price = '$1.60' where authcode = 'com.taltarex.companion.newten'");
			db.execSQL("UPDATE Authorisations SET price = '$1.60' where authcode = 'com.taltarex.companion.improver'");
		case 48:
			db.execSQL("ALTER TABLE PlanCompletion ADD COLUMN compint INTEGER");
			// Must follow the ALTER above, since it writes into the new compint column.
			backfillCompint(db);
		case 49:
			// Rows that exist at this step get source 0, which updatePurchase treats as a source
			// any later purchase may overwrite.
			db.execSQL("ALTER TABLE Authorisations ADD COLUMN source INTEGER NOT NULL DEFAULT 0");
		case 50:
		case 51:
		case 52:
		case 53:
			// Rounds stored compint values to whole seconds, removing completions that then
			// collide with the previous one.
			fixCompintRounding(db);
		case 54:
		case 55:
			// Adds the all-products row that hasAuthorisation falls back to.
			insertAuthorisation(db, "com.taltarex.companion.unlimited", "Unlimited", false, "$3.20");
		case 56:
		case 57:
		case 58:
		case 59:
			db.execSQL("ALTER TABLE PlanCompletion ADD COLUMN fbPost VARCHAR(10) NOT NULL DEFAULT 'NO';");
			db.execSQL("ALTER TABLE PlanCompletion ADD COLUMN fbMessage VARCHAR(1000);");
			db.execSQL("ALTER TABLE PlanCompletion ADD COLUMN notes VARCHAR(1000);");
		case 60:
		case 61:
			db.execSQL("ALTER TABLE PlanCompletion ADD COLUMN name VARCHAR(256);");
		case 62:
			db.execSQL("ALTER TABLE Authorisations ADD COLUMN tx VARCHAR(1000) DEFAULT '';");
		case 63:
			// Existing completions are marked as having reliable calorie figures by the default of
			// 1.
			db.execSQL("ALTER TABLE PlanCompletion ADD COLUMN reliableCals BOOLEAN NOT NULL DEFAULT 1");
		case 64:
			// Version 64 needs no schema change; breaking here keeps needReseed true so the static
			// programs are still reloaded.
			break;
		default:
			// Unlabelled versions end here with needReseed false.
			needReseed = false;
			break;
		}

		if (needReseed) {
            // The loaders match rows by code and indicator, so rerunning this on each upgrade
            // refreshes programs, plans, stages and instances rather than duplicating them.
            loadStaticPrograms(db);
        }

		// Fires at the end of every onUpgrade run, including the one onCreate starts, while the
		// start notice is guarded by notifyListenerOnce.
		if (listener != null) {
            listener.onUpgradeFinished();
        }
	}

	/**
	 * Rounds compint down to whole seconds and removes completions that
	 * become duplicates of the previous one.
	 */
	private void fixCompintRounding(SQLiteDatabase db) {

		// Wraps the upgrade's own db in a session on the shared lock so deleteCompletionRows,
		// which takes a session, can be reused here; the finally calls releaseLock rather than
		// close.
		LockedDatabase lk = new LockedDatabase(db, dbLock);
		// Ordering by compint puts rows that round to the same second next to each other, so
		// comparing with the previous row is enough to find them.
		Cursor cursor = lk.rawQuery("SELECT id, compint from PlanCompletion order by compint", new String[0]);
	
		try {
			if (cursor.moveToFirst()) {
			
				long previousVal = 0;
				do {
					long curVal = cursor.getLong(1);
					long id = cursor.getInt(0);
					// Integer division drops the milliseconds: 1234567 becomes 1234000, while
					// 1234000 stays as it is.
					long correctVal = (curVal / 1000) * 1000;
					RemoteLogger.log("UPDATE", "Upgrading: " + id + " val " + curVal + " correctVal " + correctVal);
					
					// Trace for values 5000 and 5400 in order: 5000 needs no change and sets
					// previous to 5000; 5400 rounds to 5000, differs from its own value and equals
					// previous, so that completion with its stage and user rows is deleted. A row
					// already on a whole second is only left as it is.
					if (correctVal != curVal && correctVal == previousVal) {
						deleteCompletionRows(id, lk);
					} else if (correctVal != curVal) {
						db.execSQL("UPDATE PlanCompletion set compint = ? where id = ?", new Object[]{correctVal, id});
					}

					// Holds the rounded value whether the row was kept, updated or deleted, so a
					// run of several near-equal rows all compare against the same second.
					previousVal = correctVal;

				} while(cursor.moveToNext());
			}
		} finally {
			lk.releaseLock();
			cursor.close();
		}
		
	}

	private void backfillCompint(SQLiteDatabase db) {
		// Converts each completion's text completed date into epoch milliseconds in compint, the
		// column that ordering and the date lookups use.
		Cursor cursor = db.rawQuery("SELECT id, completed from PlanCompletion", new String[0]);
		
		try {
			
			if (cursor.moveToFirst()) {
				do {
					Date date = parseDate(cursor.getString(1));
					db.execSQL("UPDATE PlanCompletion set compint = ? where id = ?", new Object[]{date.getTime(), cursor.getInt(0)});
				} while(cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		
		
	}
	
	/**
	 * Returns null when the text does not match dateFormat; the ParseException is printed and not
	 * rethrown.
	 */
	private Date parseDate(String string) {
	
		Date date = null;
		try {
			date = dateFormat.parse(string);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}

	/**
	 * Loads every completion and passes each one not yet marked upgraded to updateCompletion,
	 * which recomputes totals before writing.
	 */
	public void updateAllCompletions() {
		List<PlanCompletion> completions = loadAllCompletions();
		for (PlanCompletion planCompletion : completions) {
			if (!planCompletion.isUpgraded()) {
				updateCompletion(planCompletion);
			}
		}
	}

	/**
	 * Deletes the 10K starter row and inserts it again as available only if the bridge/ease row is
	 * currently AVAILABLE, with the device hash stored in that case.
	 */
	private void refreshNewtenAuthorisation(SQLiteDatabase db) {
		db.execSQL("DELETE FROM Authorisations WHERE authcode = 'com.taltarex.companion.newten'");
	    Cursor authCursor = db.rawQuery("SELECT a.authorisation FROM Authorisations a WHERE authcode = ?", new String[]{"com.taltarex.companion.bridgeease"});
	    try {
	        // The result is not checked, so the bridge/ease row must already exist, as case 5
	        // ensures on the upgrade path.
	        authCursor.moveToFirst();
	        insertAuthorisation(db, "com.taltarex.companion.newten", "10K Starter Plans", PlanPurchaseState.valueOf(authCursor.getString(0)).equals(PlanPurchaseState.AVAILABLE), "UNAVAILABLE");
	    } finally {
	        authCursor.close();
	    }
	}

	/**
	 * When Plan is empty, or the count can't be read, old programs and stages are cleared and only
	 * the couch to 5K resource is imported.
	 */
	private void seedIfEmptyCheck(SQLiteDatabase db) {
		Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM Plan;", new String[]{});
		if (!cursor.moveToFirst() || cursor.getInt(0) < 1) {
    		db.execSQL("DELETE FROM Program;");
			db.execSQL("DELETE FROM PlanStage;");
			importStaticProgram(db, R.raw.couchto5k);
    	}
	}

	/**
	 * Parser and stream errors are logged remotely and printed but not rethrown, so the upgrade
	 * step that calls this carries on.
	 */
	private void importStaticPlans(SQLiteDatabase db) {
		try {
			readPlans(db, openRawXml(R.raw.couchto5k));
		} catch (XmlPullParserException e) {
			RemoteLogger.logDetailed("RUN", "Error parsing static program", e);
			e.printStackTrace();
		} catch (IOException e) {
			RemoteLogger.logDetailed("RUN", "Error parsing static program", e);
			e.printStackTrace();
		}
	}
	
	private void readPlans(SQLiteDatabase db, XmlPullParser parser) throws IOException, XmlPullParserException {
		// Walks events until the programs end tag; each plan start tag goes to
		// readPlanDescription, which consumes events up to that plan's end tag.
		int ev = parser.next();
		while (!(ev == XmlPullParser.END_TAG && parser.getName().equals("programs"))) {
			if (ev == XmlPullParser.START_TAG && parser.getName().equals("plan")) {
				readPlanDescription(db, parser);
			}
			ev = parser.next();
		}
	}
	
	private void readPlanDescription(SQLiteDatabase db, XmlPullParser parser) throws IOException, XmlPullParserException {
		// The plan's id attribute becomes the Plan.code written below.
		String code = parser.getAttributeValue(null, "id");
		int ev = parser.next();
		String description = "";
		long id = 0;
		// Each planLink updates its own PlanInstance code, but if a plan has several, only the
		// plan id found by the last one is kept.
		while (!(ev == XmlPullParser.END_TAG && parser.getName().equals("plan"))) {
			if (ev == XmlPullParser.START_TAG) {
				if (parser.getName().equals("description")) {
					description = parser.nextText();
				} else if (parser.getName().equals("planLink")) {
					id = readPlanLink(db, parser);
				}
			}
			ev = parser.next();
		}
		// id stays 0 when no planLink name matched a PlanInstance, so no Plan row is touched.
		if (id > 0) {
			db.execSQL("UPDATE Plan set description = ?, code = ? WHERE id = ?", 
				new Object[]{description, code, id});
		}
	}

	private long readPlanLink(SQLiteDatabase db, XmlPullParser parser) {
		// Looks up PlanInstance rows by the link's name attribute; when one is found, every row
		// with that name gets the link's id as its code and the first row's planid is returned,
		// else 0.
		String code = parser.getAttributeValue(null, "id");
		String name = parser.getAttributeValue(null, "name");
		
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT planid from PlanInstance WHERE name = ?", new String[]{name});
			if (cursor.moveToFirst()) {
				long id = cursor.getLong(0);
				db.execSQL("UPDATE PlanInstance SET code = ? WHERE name = ?",
					new Object[]{code, name});
				return id;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return 0;
	}

	private void addBridgeEaseAuthorisation(SQLiteDatabase db) {
		insertAuthorisation(db, "com.taltarex.companion.bridgeease", "Bridge to 10K and Ease to 10K", false, "UNAVAILABLE");
	}

	/**
	 * Insert an authorisation row; available products are stored already validated.
	 */
	private void insertAuthorisation(SQLiteDatabase db, String productCode, String name, boolean available, String price) {
		// Unavailable products get PURCHASE_REQURED and no validation, tx or source values, so
		// those columns take their table defaults.
		ContentValues values = new ContentValues();
        values.put("authcode", productCode);
        values.put("name", name);
        values.put("price", price);
        values.put("authorisation", available ? PlanPurchaseState.AVAILABLE.toString() : PlanPurchaseState.PURCHASE_REQURED.toString());
        if (available) {
        	// The stored validation is the device-bound hash that LicenseUtils.isLicensed later
        	// checks in hasAuthorisation and listAvailablePurchases.
        	values.put("validation", LicenseUtils.hashWithDeviceId(productCode, context));
        	values.put("tx", "FREE");
        	values.put("source", 0);
        }
        db.insert("Authorisations", "authcode", values);
	}
	
	/**
	 * Same error handling as importStaticPlans: failures are logged and swallowed so one bad
	 * resource doesn't stop the others.
	 */
	private void importStaticProgram(SQLiteDatabase db, int resId) {
		try {
			readPrograms(db, openRawXml(resId));
		} catch (XmlPullParserException e) {
			RemoteLogger.logDetailed("RUN", "Error parsing static program", e);
			e.printStackTrace();
		} catch (IOException e) {
			RemoteLogger.logDetailed("RUN", "Error parsing static program", e);
			e.printStackTrace();
		}
	}

	private XmlPullParser openRawXml(int resId)	throws XmlPullParserException {
		// Passing a null encoding leaves the parser to detect it from the document itself.
		InputStream stream = context.getResources().openRawResource(resId);
		XmlPullParser parser = Xml.newPullParser();
        parser.setInput(stream, null);
		return parser;
	}
	
	private void readPrograms(SQLiteDatabase db, XmlPullParser parser) throws IOException, XmlPullParserException {
		// Each program is parsed fully into a PlanCategory before any of its rows are written,
		// then handed to saveProgram.
		int ev = parser.next();
		while (!(ev == XmlPullParser.END_TAG && parser.getName().equals("programs"))) {
			if (ev == XmlPullParser.START_TAG && parser.getName().equals("program")) {
				PlanCategory category = parseProgram(db, parser);
				saveProgram(db, category);
			}
			ev = parser.next();
		}
	}
	
	private void saveProgram(SQLiteDatabase db, PlanCategory category) {
		// findProgramId already updates a row it finds; an insert happens only when it returns 0,
		// and either id becomes the programid of every plan below.
		long id = findProgramId(db, category);
		if (id == 0) {
			id = db.insert("Program", "name", programValues(category));
		}
		
		for (RunTracker plan : category.getItems()) {
			savePlan(db, plan, id);
		}
	}
	
	private ContentValues programValues(PlanCategory category) {
		ContentValues values = new ContentValues();
		values.put("name", category.getName());
		// The code column receives the category's getDescription value, which is exactly what
		// findProgramId searches by.
		values.put("code", category.getDescription());
		return values;
	}
	
	private void updateProgram(SQLiteDatabase db, PlanCategory category, int id) {
		// The update uses the same values as an insert, so name and code are refreshed on every
		// reload.
		db.update("Program", programValues(category), "id = ?", new String[]{"" + id});
	}
	
	private long findProgramId(SQLiteDatabase db, PlanCategory category) {
		// Matches first by program code; on a miss it falls back to the program that owns a plan
		// with the first plan's code, which needs at least one plan or get(0) throws
		// IndexOutOfBoundsException.
		Cursor cursor = db.rawQuery("SELECT id FROM Program WHERE code = ?", 
				new String[]{category.getDescription()});
		try {
			if (cursor.moveToFirst()) {
				// The first matching row is both updated and returned.
				updateProgram(db, category, cursor.getInt(0));
				return cursor.getInt(0);
			}
		} finally {
			cursor.close();
		}
		
		// No program with this code: look it up through the code of its first plan and update it
		cursor = db.rawQuery("SELECT a.id FROM Program a INNER JOIN Plan b ON b.programid = a.id WHERE b.code = ?", 
				new String[]{category.getItems().get(0).getCode()});
		try {
			if (cursor.moveToFirst()) {
				int id = cursor.getInt(0);
				updateProgram(db, category, id);
				return id;
			}
		} finally {
			cursor.close();
		}
		
		// 0 tells saveProgram that no row matched and a new one must be inserted.
		return 0;
	}
	
	private void savePlan(SQLiteDatabase db, RunTracker plan, long id) {
		// findPlanId has already refreshed the row when it returns a non-zero id.
		long planid = findPlanId(db, plan, id);
		if (planid == 0) {
			planid = db.insert("Plan", "name", planValues(plan, id));
		} 

		// ord ends as the highest stage index saved; if the XML now lists indices 0 to 5 but the
		// table held 0 to 7, the delete below drops the stages at 6 and 7. With no stages ord
		// stays 0.
		int ord = 0;
		for (PlanStage stage : plan.getStages()) {
			ord = Math.max(stage.getIndex(), ord);
			saveStage(db, stage, planid);
		}
		
		db.execSQL("delete from PlanStage where planid = ? AND ord > ?", new Object[]{planid, ord});
		
		// Instances are written after the stages, each matched by its code, with the program id
		// passed through so PlanInstance.programid matches the plan's program.
		for (PlanInstanceDef p : plan.getSplits()) {
			savePlanInstance(db, p, planid, id);
		}
	}
	
	private long findPlanId(SQLiteDatabase db, RunTracker plan, long id) {
		// Matches by plan code and refreshes name, auth code, program id and both descriptions on
		// the first matching row.
		Cursor cursor = db.rawQuery("SELECT id FROM Plan WHERE code = ?", new String[]{plan.getCode()});
		try {
			if (cursor.moveToFirst()) {
				db.update("Plan", planValues(plan, id), "id = ?", new String[]{"" + cursor.getInt(0)});
				return cursor.getInt(0);
			}
		} finally {
			cursor.close();
		}
		return 0;
	}

	private ContentValues planValues(RunTracker plan, long programid) {
		ContentValues values = new ContentValues();
		values.put("name", plan.getName());
		// The authCode key reaches the authcode column because SQLite column names are
		// case-insensitive; it holds the plan's getPlanName value.
		values.put("authCode", plan.getPlanName());
		values.put("programid", programid);
		values.put("code", plan.getCode());
		// description keeps the imperial label and description_m the metric one; loadPlan passes
		// both to RunTracker.
		values.put("description", plan.getUnitLabel(Unit.IMPERIAL));
		values.put("description_m", plan.getUnitLabel(Unit.METRIC));
		return values;
	}

	private void savePlanInstance(SQLiteDatabase db, PlanInstanceDef p, long planid, long programid) {
		// Existing rows are updated inside findPlanInstanceId; only new codes are inserted here,
		// and columns outside planInstanceValues, such as completed, are never touched.
		long id = findPlanInstanceId(db, p, planid, programid);
		if (id == 0) {
			db.insert("PlanInstance", "name", planInstanceValues(p, planid, programid));
		}
	}
	
	private long findPlanInstanceId(SQLiteDatabase db, PlanInstanceDef p, long planid, long programid) {
		// Only the first row with this code is updated and its id returned.
		Cursor cursor = db.rawQuery("SELECT id FROM PlanInstance WHERE code = ?", new String[]{p.getCode()});
		try {
			if (cursor.moveToFirst()) {
				db.update("PlanInstance", planInstanceValues(p, planid, programid), "id = ?", 
					new String[]{"" + cursor.getInt(0)});
				return cursor.getInt(0);
			}
		} finally {
			cursor.close();
		}
		return 0;
	}
	
	private ContentValues planInstanceValues(PlanInstanceDef p, long planid, long programid) {
		ContentValues values = new ContentValues();
		values.put("name", p.getName());
		values.put("ord", p.getOrder());
		values.put("planid", planid);
		values.put("programid", programid);
		values.put("code", p.getCode());
		return values;
	}

	private void saveStage(SQLiteDatabase db, PlanStage stage, long id) {
		// findStageId updates a stage found by indicator within the plan; otherwise a new row is
		// inserted.
		long stageid = findStageId(db, stage, id);
		if (stageid == 0) {
			db.insert("PlanStage", "name", stageValues(stage, id));
		}
	}

	private ContentValues stageValues(PlanStage stage, long planid) {
		ContentValues values = new ContentValues();
		values.put("planid", planid);
		values.put("ord", stage.getIndex());
		values.put("indicator", stage.getCode());
		// Stored as getTimeTarget, which parseStage fills in milliseconds.
		values.put("duration", stage.getTimeTarget());
		values.put("type", stage.getStageType().name());
		values.put("mode", stage.getStageMode().name());
		values.put("distance", stage.getDistance());
		// The skip column holds isFixed, which loadPlan reads back into the flag that its
		// skipFixed argument filters on.
		values.put("skip", stage.isFixed());
		return values;
	}

	private long findStageId(SQLiteDatabase db, PlanStage stage, long id) {
		Cursor cursor = db.rawQuery("SELECT id FROM PlanStage WHERE indicator = ? AND planid = ?", 
				new String[]{stage.getCode(), "" + id});
		try {
			// When this indicator already exists, any other rows at the same ord are removed so
			// that index keeps one stage; when it doesn't, saveStage inserts and nothing here
			// runs.
			if (cursor.moveToFirst()) {
				db.update("PlanStage", stageValues(stage, id), "id = ?",
						new String[]{"" + cursor.getInt(0)});
				
				// Remove other stages at this index
				db.execSQL("delete from PlanStage where planid = ? and ord = ? and indicator != ?", 
					new Object[] {id, stage.getIndex(), stage.getCode()});
				return cursor.getInt(0);
			}
		} finally {
			cursor.close();
		}
		return 0;
	}

	private PlanCategory parseProgram(SQLiteDatabase db, XmlPullParser parser) throws IOException, XmlPullParserException {
		// The program's name and id attributes become the PlanCategory's two constructor
		// arguments; plans keep their document order.
		String name = parser.getAttributeValue(null, "name");
		String id = parser.getAttributeValue(null, "id");
		List<RunTracker> plans = new ArrayList<RunTracker>();
		int ev = parser.next();
		while (!(ev == XmlPullParser.END_TAG && parser.getName().equals("program"))) {
			if (ev == XmlPullParser.START_TAG && parser.getName().equals("plan")) {
				plans.add(parsePlan(db, parser));
			}
			ev = parser.next();
		}
		PlanCategory category = new PlanCategory(name, id);
		category.addItems(plans);
		return category;
	}
	
	private RunTracker parsePlan(SQLiteDatabase db, XmlPullParser parser) throws IOException, XmlPullParserException {
		// Description strings default to empty so a plan without description tags still builds.
		String name = parser.getAttributeValue(null, "name");
		String id = parser.getAttributeValue(null, "id");
		String description = "";
		String descriptionMetric = "";
		String authCode = "";
		List<PlanStage> stages = new ArrayList<PlanStage>();
		List<PlanInstanceDef> splits = new ArrayList<PlanInstanceDef>();
		int ev = parser.next();
		while (!(ev == XmlPullParser.END_TAG && parser.getName().equals("plan"))) {
			if (ev == XmlPullParser.START_TAG) {
				if (parser.getName().equals("authCode")) {
					// Whitespace around the auth code text is trimmed before it is stored.
					authCode = parser.nextText().trim();
				}
				if (parser.getName().equals("description")) {
					// No unit attribute sets both descriptions; "i" sets only the imperial one and
					// "m" only the metric one; any other unit is ignored. A later description tag
					// overwrites an earlier one.
					String unit = parser.getAttributeValue(null, "unit");
					String text = parser.nextText();
					if (unit == null) {
						description = text;
						descriptionMetric = text;
					} else if (unit.equals("i")) {
						description = text;
					} else if (unit.equals("m")) {
						descriptionMetric = text;
					}
				} else if (parser.getName().equals("planStage")) {
					stages.add(parseStage(db, parser));
				} else if (parser.getName().equals("planLink")) {
					splits.add(parseStagePlanLink(db, parser));
				}
			}
			ev = parser.next();
		}
		RunTracker plan = new RunTracker(name, authCode, id, description, descriptionMetric);
		plan.addStages(stages);
		plan.addSplits(splits);
		return plan;
	}
	
	private PlanStage parseStage(SQLiteDatabase db, XmlPullParser parser) throws IOException, XmlPullParserException {
		// The order attribute is required: a missing or non-numeric value makes parseInt throw
		// NumberFormatException. Stages default to WARM_UP in TIME mode with zero duration and
		// distance.
		int index = Integer.parseInt(parser.getAttributeValue(null, "order"));
		String code = "";
		PlanStageType type = PlanStageType.WARM_UP;
		PlanStageMode mode = PlanStageMode.TIME;
		long duration = 0;
		float distance = 0;
		boolean skip = false;
		int ev = parser.next();
		while (!(ev == XmlPullParser.END_TAG && parser.getName().equals("planStage"))) {
			if (ev == XmlPullParser.START_TAG) {
				if (parser.getName().equals("indicator")) {
					code = parser.nextText();
				} else if (parser.getName().equals("type")) {
					type = PlanStageType.valueOf(parser.nextText());
				} else if (parser.getName().equals("skip")) {
					skip = Boolean.parseBoolean(parser.nextText());
				} else if (parser.getName().equals("mode")) {
					mode = PlanStageMode.valueOf(parser.nextText());
				} else if (parser.getName().equals("duration")) {
					String time = parser.nextText();
					// The last character is the unit: "90s" gives 90000 ms and "5m" gives 300000
					// ms; any other last character is dropped and the remaining number kept
					// unscaled.
					char units = time.charAt(time.length() - 1);
					duration = Long.parseLong(time.substring(0, time.length() - 1));
					if (units == 's') {
						duration *= 1000;
					} else if (units == 'm') {
						duration *= 60 * 1000;
					}
				} else if (parser.getName().equals("distance")) {
					String dist = parser.nextText();
					// Distances end up in metres: "5k" gives 5000, "1m" means miles and gives
					// 1609, "100y" gives 91.44; without one of these suffixes the whole text is
					// parsed again, so "400" stays 400.
					char units = dist.charAt(dist.length() - 1);
					distance = Float.parseFloat(dist.substring(0, dist.length() - 1));
					if (units == 'k') {
						distance *= 1000;
					} else if (units == 'm'){ // Miles
						distance *= 1609;
					} else if (units == 'y') { // Yards
						distance *= 0.9144f;
					} else {
						distance = Float.parseFloat(dist);
					}
				}
			}
			ev = parser.next();
		}
		return new PlanStage(type, mode, duration, distance, code, index, skip);
	}
	
	private PlanInstanceDef parseStagePlanLink(SQLiteDatabase db, XmlPullParser parser) {
		// Reads only attributes and leaves the parser where it is, so parsePlan's loop steps past
		// the element.
		int index = Integer.parseInt(parser.getAttributeValue(null, "order"));
		String name = parser.getAttributeValue(null, "name");
		String code = parser.getAttributeValue(null, "id");
		return new PlanInstanceDef(name, index, code);
	}


	public RunTracker buildCustomPlan(CustomPlanDef plan, boolean indoorMode) {
		// Indoors or on a fun run the walk after the final rep is left out, so the run goes
		// straight into the cool-down.
		boolean skipWalk = indoorMode || plan.isFunRun();
		RunTracker runTracker = new RunTracker(plan.getName(), 0, "", "", "CUSTOM", context);
		
		// Warm-up and cool-down are given in minutes and stored in milliseconds: a 5 minute
		// warm-up becomes 300000.
		runTracker.addStage(new PlanStage(PlanStageType.WARM_UP, PlanStageMode.TIME, plan.getWarmup() * 60 * 1000, 0, "WU", 0, 0, false));

		// Trace for 3 reps with skipWalk: WU, 1, 1R, 2, 2R, 3, CD; without skipWalk 3R also comes
		// before CD. Zero reps give just WU and CD.
		for (int i = 1; i <= plan.getReps(); i++) {
			PlanStage runStage = new PlanStage(PlanStageType.RUN, plan.getMode(), plan.getTime(), plan.getDistance(), "" + i, 0, 0, false);
			PlanStage walkStage = new PlanStage(PlanStageType.WALK, plan.getMode(), plan.getWalktime(), plan.getWalkdistance(), i + "R", 0, 0, false);
			runTracker.addStage(runStage);
				
			if (!(skipWalk && i == plan.getReps())) {
				runTracker.addStage(walkStage);
			}
		}

		runTracker.addStage(new PlanStage(PlanStageType.COOL_DOWN, PlanStageMode.TIME, plan.getCooldown() * 60 * 1000, 0, "CD", 0, 0, false));
		
		return runTracker;
	}
	
	public RunTracker loadPlan(long instanceId, boolean skipFixed) {
		RunTracker runTracker;
		LockedDatabase lockedDb = openWritableSession();
		try {
			Cursor planCursor = lockedDb.rawQuery("SELECT Plan.name, Plan.id, Plan.description, PlanInstance.code, Plan.description_m " +
				"FROM Plan, PlanInstance WHERE PlanInstance.planid = Plan.id AND PlanInstance.id = ?",
				new String[]{"" + instanceId});

			long planId;
			try {
				// The result is not checked, so the instance id must exist in PlanInstance with a
				// matching Plan.
				planCursor.moveToFirst();
				planId = planCursor.getLong(1);
				runTracker = new RunTracker(planCursor.getString(0), instanceId, planCursor.getString(2), planCursor.getString(4), planCursor.getString(3), context);
			} finally {
				planCursor.close();
			}

			// Stages come back in ord order, which is the order they are added to the tracker.
			Cursor cursor = lockedDb.query("PlanStage", 
					new String[]{"id", "type", "duration", "indicator", "ord", "mode", "distance", "skip"},
					"planid = ?", new String[]{"" + planId}, null, null, "ord");
			
			try {
				// The do-while reads the first row without checking it, so the plan must have at
				// least one stage.
				cursor.moveToFirst();
				do {
					// A null mode, from rows written before the mode column existed, is read as
					// TIME.
					String mode = cursor.getString(5);
					PlanStage stage = new PlanStage(
							PlanStageType.valueOf(cursor.getString(1)),
							mode == null ? PlanStageMode.TIME : PlanStageMode.valueOf(mode),
							cursor.getLong(2),
							cursor.getFloat(6),
							cursor.getString(3),
							cursor.getInt(4),
							cursor.getLong(0),
							cursor.getInt(7) == 1
					);
					// With skipFixed set, stages whose skip column is 1 are left out of the
					// tracker.
					if (!skipFixed || !stage.isFixed()) {
						runTracker.addStage(stage);
					}
				} while(cursor.moveToNext());
			} finally {
				cursor.close();
			}
			
		} finally {
			lockedDb.close();
		}

		return runTracker;
	}

	public boolean updatePurchase(String productCode, PlanPurchaseState state, int source, String tx) {
		RemoteLogger.log("PURCHASE", "Updating " + productCode + " to " + state.toString());
		LockedDatabase lockedDb = openWritableSession();
		try {

			// Reads the current state first so a purchase already made through one source is not
			// overwritten by a different one.
			Cursor cursor = lockedDb.rawQuery("SELECT source, authorisation, validation from authorisations where authcode = ?", new String[]{productCode});
			try {
				if (cursor.moveToFirst()) {
					int currentSource = cursor.getInt(0);

					// Trace: a row that is AVAILABLE with source 2 called with source 5 stops here
					// and returns false. Rows with source 0, or a call with the same source, go on
					// to the full update below.
					if (PlanPurchaseState.valueOf(cursor.getString(1)) == PlanPurchaseState.AVAILABLE
							&& currentSource != source
							&& currentSource != 0) {
						String validation = cursor.getString(2);
						String expectedValidation = LicenseUtils.hashWithDeviceId(productCode, context);

						// While refusing the change, a validation that no longer matches this
						// device's hash is refreshed, but only when the caller also reports the
						// product as available.
						if (!validation.equals(expectedValidation) && state == PlanPurchaseState.AVAILABLE) {
							lockedDb.execSql("UPDATE authorisations set validation = ? WHERE authcode = ?",
								expectedValidation, productCode);
						}
						return false;
					}
				}
			} finally {
				cursor.close();
			}

			// Available products store the device hash; any other state clears the validation.
			String validation = state == PlanPurchaseState.AVAILABLE ? LicenseUtils.hashWithDeviceId(productCode, context) : null;
			lockedDb.execSql("UPDATE authorisations set authorisation = ?, validation = ?, source = ?, tx = ? WHERE authcode = ?",
				state.toString(), 
				validation, 
				"" + source, 
				tx,
				productCode);
		} finally {
			lockedDb.close();
		}
		// Runs after the session is closed; a bridge/ease purchase also makes the 10K starter
		// product available, and the nested call's result is ignored.
		if (productCode.equals("com.taltarex.companion.bridgeease") && state == PlanPurchaseState.AVAILABLE) {
			updatePurchase("com.taltarex.companion.newten", state, source, tx);	
		}

		// Also true when no row matched productCode and the update touched nothing.
		return true;
	}
	
	public void resetPendingPurchases() {
		LockedDatabase lockedDb = openWritableSession();
		try {
			// Every PENDING product goes back to needing purchase with its validation cleared.
			lockedDb.execSql("UPDATE authorisations set authorisation = ?, validation = NULL WHERE authorisation = ?",
					PlanPurchaseState.PURCHASE_REQURED.toString(),
					PlanPurchaseState.PENDING.toString());
		} finally {
			lockedDb.close();
		}
	}

	/**
	 * Both session methods create the same kind of session on the shared lock; callers close it in
	 * a finally block.
	 */
	public synchronized LockedDatabase openWritableSession() {
		return new LockedDatabase(this, dbLock);
	}
	
	public synchronized LockedDatabase openReadableSession() {
		return new LockedDatabase(this, dbLock);
	}

	public boolean hasPendingPurchase() {
		LockedDatabase lockedDb = openWritableSession();
		Cursor cursor = null;
		try {
			cursor = lockedDb.rawQuery("SELECT id FROM authorisations WHERE authorisation = ?",
				new String[]{PlanPurchaseState.PENDING.toString()});
			// True as soon as any product row is in the PENDING state.
			if (cursor.moveToFirst()) {
				return true;
			}
			return false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			lockedDb.close();
		}
	}

	/**
	 * Load all completions including stage level detail
	 */
	public List<PlanCompletion> loadAllCompletions() {
		List<PlanCompletion> list = new ArrayList<PlanCompletion>();
		LockedDatabase lockedDb = openReadableSession();
		try {
			// The column order is fixed because readCompletion reads by index. The left joins keep
			// custom runs that have no PlanInstance, and a completion with several CompletionUser
			// rows yields one result row per user.
			String queryCompletions = "SELECT a.compint, b.name, a.mapdata, b.code, c.code, " +
					"d.bitly, d.longlink, a.statdata, " +
					"a.runCals, a.totalCals, a.id, a.hw, " +
					"d.deleted, d.seen, a.planPrivacy, a.mapPrivacy, " +
					"a.runDistance, a.totalDistance, a.runTime, a.totalTime, " +
					"a.upgraded, a.fbPost, a.fbMessage, a.notes, " +
					"a.name, a.reliableCals  " +
					"from PlanCompletion a " +

					"LEFT JOIN PlanInstance b ON a.instanceid = b.id " +
					"LEFT JOIN Plan c ON c.id = b.planid " +
					"LEFT JOIN CompletionUser d ON a.id = d.completionid " +
					"";

			Cursor cursor = lockedDb.rawQuery(queryCompletions, new String[]{});
			
			if (cursor.moveToFirst()) {
				do {
					list.add(readCompletion(cursor));
				} while(cursor.moveToNext());
			}
			cursor.close();
		} finally {
			lockedDb.close();
		}
		return list;
	}


	/**
	 * Load the completions of a user changed after the given hw value, including stage level detail
	 */
	public Iterable<PlanCompletion> loadCompletionsForUserSince(String username, long hw) {
		List<PlanCompletion> list = new ArrayList<PlanCompletion>();
		
		LockedDatabase lockedDb = openReadableSession();
		try {
			// The filter on d.username keeps only completions that have a row for that user, and
			// hw greater than the given value selects those stamped after it.
			String queryCompletions = "SELECT a.compint, b.name, a.mapdata, b.code, c.code, " +
					"d.bitly, d.longlink, a.statdata, " +
					"a.runCals, a.totalCals, a.id, a.hw, " +
					"d.deleted, d.seen, a.planPrivacy, a.mapPrivacy, " +
					"a.runDistance, a.totalDistance, a.runTime, a.totalTime, " +
					"a.upgraded, a.fbPost, a.fbMessage, a.notes, " +
					"a.name, a.reliableCals  " +
					"from PlanCompletion a " +
						
					"LEFT JOIN PlanInstance b ON a.instanceid = b.id " +
					"LEFT JOIN Plan c ON c.id = b.planid " +
					"LEFT JOIN CompletionUser d ON a.id = d.completionid " +
					"WHERE a.hw > ? AND d.username = ? ";
			
			Cursor cursor = lockedDb.rawQuery(queryCompletions, new String[]{hw + "", username});
			// The open cursor is wrapped in a PlanCompletionIterator and PlanCompletions instead
			// of being read here.
			return new PlanCompletions(this, new PlanCompletionIterator(this, cursor));
		} finally {
			lockedDb.close();
		}
	}
	
	/**
	 * Load a completion including stage level detail
	 */
	public PlanCompletion loadCompletion(long planCompId) {
		LockedDatabase lockedDb = openReadableSession();
		try {
			String queryCompletions = "SELECT a.compint, b.name, a.mapdata, b.code, c.code, " +
					"d.bitly, d.longlink, a.statdata, " +
					"a.runCals, a.totalCals, a.id, a.hw, " +
					"d.deleted, d.seen, a.planPrivacy, a.mapPrivacy, " +
					"a.runDistance, a.totalDistance, a.runTime, a.totalTime, " +
					"a.upgraded, a.fbPost, a.fbMessage, a.notes, " +
					"a.name, a.reliableCals  " +
					"from PlanCompletion a " + 
						
					"LEFT JOIN PlanInstance b ON a.instanceid = b.id " +
					"LEFT JOIN Plan c ON c.id = b.planid " +
					"LEFT JOIN CompletionUser d ON a.id = d.completionid " +
					"WHERE a.id = ?";

			// The result of moveToFirst is not checked, so the completion id must exist.
			Cursor cursor = lockedDb.rawQuery(queryCompletions, new String[]{Long.valueOf(planCompId).toString()});

			cursor.moveToFirst();
			return readCompletion(cursor);
		} finally {
			lockedDb.close();
		}
	}
	
	/**
	 * Check for authorisation for either the specific product code or the Unlimited code
	 */
	public boolean hasAuthorisation(Context context, String productCode) {
		LockedDatabase lockedDb = openReadableSession();
		try {
			// A row counts only if it is marked AVAILABLE; its stored validation must then also
			// pass LicenseUtils.isLicensed for this device.
			Cursor cursor = lockedDb.rawQuery("SELECT validation FROM Authorisations WHERE authcode = ? and authorisation = ?", 
					new String[]{productCode, PlanPurchaseState.AVAILABLE.toString()});
			if (cursor.moveToFirst()) {
				return LicenseUtils.isLicensed(productCode, context, cursor.getString(0));
			} else if (productCode.equals("com.taltarex.companion.unlimited")) {
				return false;
			} else {
				// Trace: improver has no available row but unlimited does and is licensed, so the
				// answer is true. A product whose row is AVAILABLE but fails the license check
				// returns false without trying unlimited.
				return hasAuthorisation(context, "com.taltarex.companion.unlimited");
			}
		} finally {
			lockedDb.close();
		}
	}

	/**
	 * Look for a completion with the given date
	 */
	public PlanCompletion findCompletionByDate(Date date) {
		LockedDatabase lockedDb = openReadableSession();
		try {
			String queryCompletions = "SELECT a.compint, b.name, a.mapdata, b.code, c.code, " +
					"d.bitly, d.longlink, a.statdata, " +
					"a.runCals, a.totalCals, a.id, a.hw, " +
					"d.deleted, d.seen, a.planPrivacy, a.mapPrivacy, " +
					"a.runDistance, a.totalDistance, a.runTime, a.totalTime, " +
					"a.upgraded, a.fbPost, a.fbMessage, a.notes, " +
					"a.name, a.reliableCals  " +
					
					"from PlanCompletion a " +
						
					"LEFT JOIN PlanInstance b ON a.instanceid = b.id " +
					"LEFT JOIN Plan c ON c.id = b.planid " +
					"LEFT JOIN CompletionUser d ON a.id = d.completionid " +
				
					"WHERE a.compint = ?";
			
			// compint must match to the millisecond; null is returned when no completion has that
			// time.
			Cursor cursor = lockedDb.rawQuery(queryCompletions, new String[]{date.getTime() + ""});
			if (!cursor.moveToFirst()) {
				return null;
			}
			
			return readCompletion(cursor);
			
		} finally {
			lockedDb.close();
		}
	}
	
	public PlanCompletion findCompletionByDateForUser(Date date, String username) {
		LockedDatabase lockedDb = openReadableSession();
		try {
			String queryCompletions = "SELECT a.compint, b.name, a.mapdata, b.code, c.code, " +
					"d.bitly, d.longlink, a.statdata, " +
					"a.runCals, a.totalCals, a.id, a.hw, " +
					"d.deleted, d.seen, a.planPrivacy, a.mapPrivacy, " +
					"a.runDistance, a.totalDistance, a.runTime, a.totalTime, " +
					"a.upgraded, a.fbPost, a.fbMessage, a.notes, " +
					"a.name, a.reliableCals  " +
					
					"from PlanCompletion a " +
						
					"LEFT JOIN PlanInstance b ON a.instanceid = b.id " +
					"LEFT JOIN Plan c ON c.id = b.planid " +
					"LEFT JOIN CompletionUser d ON a.id = d.completionid " +
				
					"WHERE a.compint = ? AND d.username = ?";
			
			// Same lookup as findCompletionByDate, limited to completions with a CompletionUser
			// row for this username.
			Cursor cursor = lockedDb.rawQuery(queryCompletions, new String[]{date.getTime() + "", username});
			if (!cursor.moveToFirst()) {
				return null;
			}
			
			return readCompletion(cursor);
			
		} finally {
			lockedDb.close();
		}
	}

	public PlanCompletion readCompletion(Cursor cursor) {
		// The column indexes used throughout follow the shared select list of the completion
		// queries.
		long completionID = cursor.getInt(10);
		String fbPost = cursor.getString(21);
		String code = cursor.getString(3);
		// A null PlanInstance code means the run had no plan instance, so the completion is
		// labelled CUSTOM.
		if (code == null) {
			code = "CUSTOM";
		}
		String planName = cursor.getString(1);
		// Without a plan instance name, the completion's own name column is used.
		if (planName == null) {
			planName = cursor.getString(24);
		}
		
		// Argument order is run distance, run time, total distance, total time, so column 16 is
		// followed by 18, then 17 and 19.
		PlanCompletion plan = new PlanCompletion(code, cursor.getString(4),
				new Date(cursor.getLong(0)),
				PlanRecord.fromBytes(cursor.getBlob(2)),
				DataRecord.deserialize(cursor.getBlob(7)),
				null, 
				planName, 
				cursor.getString(5), // bitly
				cursor.getString(6), // longlink 
				cursor.getInt(8), // runCals
				cursor.getInt(9), // totalCals
				cursor.getLong(11), // hw
				cursor.getFloat(16),
				cursor.getLong(18),
				cursor.getFloat(17),
				cursor.getLong(19),
				cursor.getInt(20) == 1, // upgraded
				fbPost == null ? FBPost.NO : FBPost.valueOf(fbPost),
				cursor.getString(22),
				cursor.getString(23),
				cursor.getInt(25) == 1); // reliableCals
		plan.setCompletionId(completionID);
		plan.setSeen(cursor.getInt(13) == 1);
		plan.setDeleted(cursor.getInt(12) == 1);
		plan.setMapPrivacy(PrivacyMode.fromLevel(cursor.getInt(15)));
		plan.setPlanPrivacy(PrivacyMode.fromLevel(cursor.getInt(14)));
		
		// Closes the cursor it was given once the row is read.
		cursor.close();
		
		// A separate session loads this completion's StageCompletion rows, each with the type name
		// stored when it was saved.
		LockedDatabase lockedDb = openReadableSession();
		try {
			Cursor stageCursor = lockedDb.rawQuery("SELECT a.accumDistance, a.accumTime, a.indicator, a.type, a.openEnded, a.plancompid " +
				"from StageCompletion a WHERE plancompid = ?",
					new String[]{Long.valueOf(completionID).toString()});
			
			if (stageCursor.moveToFirst()) {
				do {
					plan.addStage(new StageCompletion(
							stageCursor.getFloat(0), 
							stageCursor.getLong(1), 
							stageCursor.getString(2), 
							PlanStageType.valueOf(stageCursor.getString(3)), 
							stageCursor.getInt(4) == 1, 
							stageCursor.getLong(5)
					));
				} while(stageCursor.moveToNext());
			}
			stageCursor.close();
		} finally {
			lockedDb.close();
		}

		return plan;
	}

	/**
	 * Save the completion including stage level detail
	 */
	public long saveCompletion(PlanCompletion completion) {
		// Totals are computed before the values are read, so the stored distance and time columns
		// match the stages.
		completion.computeTotals();
	
		// Insert plan completion
		LockedDatabase lockedDb = openWritableSession();
		long id;
		try {
			RemoteLogger.log("RUN", "Restore history: " + completion.getInstanceId());
			// The completion's instance id is a PlanInstance code; a matching instance is also
			// marked completed with the run's date.
			Cursor c = lockedDb.query("PlanInstance", new String[]{"id"}, "code = ?", new String[]{completion.getInstanceId()}, null, null, null);
			// Stays 0 when no instance has that code, as for custom runs, so the completion is
			// stored without a plan link.
			long instanceid = 0;
			if (c.moveToFirst()) {
				instanceid = c.getLong(0);

				lockedDb.execSql("update PlanInstance set completed = ? where id = ?",
						completion.getCompleted(),
						instanceid);
			}
			ContentValues values = new ContentValues();
			c.close();
	        values.put("instanceid", instanceid);
	        values.put("compint", completion.getCompleted().getTime());
	        values.put("name", completion.getStageName());
	        // Map data, stat data and calories are written only when present; otherwise those
	        // columns keep their null or default values.
	        if (completion.getMapdata() != null) {
	        	values.put("mapdata", completion.getMapdata().toBytes());
	        }
	        if (completion.getDataRecord() != null) {
				values.put("statdata", completion.getDataRecord().serialize());
			}
			values.put("bitly", completion.getBitly());
			values.put("longlink", completion.getLonglink());
			if (completion.getCalories() != null) {
				values.put("runCals", completion.getCalories().getRunCals());
				values.put("totalCals", completion.getCalories().getTotalCals());
				values.put("reliableCals", completion.getCalories().isReliable());
			}
			values.put("hw", completion.getHighwater());
			values.put("runDistance", completion.getRunDistance());
			values.put("totalDistance", completion.getTotalDistance());
			values.put("runTime", completion.getRunTime());
			values.put("totalTime", completion.getTotalTime());
			values.put("upgraded", completion.isUpgraded());
			values.put("fbPost", completion.getFbPost() == null ? "NO" : completion.getFbPost().name());
			values.put("fbMessage", completion.getFbMessage());
			values.put("notes", completion.getNotes());

			PrivacyMode planPrivacyPref = completion.getPlanPrivacy();
			PrivacyMode mapPrivacyPref = completion.getMapPrivacy();
			
			SyncHelper sh = new SyncHelper(context);
			
			// A completion without its own privacy levels takes the sync settings' defaults from
			// SyncHelper.
			if (planPrivacyPref == null) {
				values.put("planPrivacy", sh.getPlanPrivacy().getLevel());
				values.put("hw", completion.getHighwater());
			} else {
				values.put("planPrivacy", planPrivacyPref.getLevel());
			}
			
			if (mapPrivacyPref == null) {
				values.put("mapPrivacy", sh.getMapPrivacy().getLevel());
				values.put("hw", completion.getHighwater());
			} else {
				values.put("mapPrivacy", mapPrivacyPref.getLevel());
			}

			// The new row id is written back to the completion and used as plancompid for its
			// stages.
			id = lockedDb.insert("PlanCompletion", null, values);
			completion.setCompletionId(id);
			
			// A ClassCastException while writing stages ends the stage loop without failing the
			// save; the completion row is already inserted.
			try {
				for (StageCompletion stageCompletion : completion.getStages()) {
					ContentValues stageValues = new ContentValues();
					stageValues.put("plancompid", id);
					stageValues.put("stageid", stageCompletion.getId());
					stageValues.put("accumDistance", stageCompletion.getAccumDistance());
					stageValues.put("accumTime", stageCompletion.getAccumTime());
					// Stages are always stored as not open-ended.
					stageValues.put("openEnded", false);
					stageValues.put("indicator", stageCompletion.getStageIndicator());
					stageValues.put("type", stageCompletion.getStageType().name());
					lockedDb.insert("StageCompletion", null, stageValues);
				}
			} catch (ClassCastException e) {
			}
			
		} finally {
			lockedDb.close();
		}
		return id;
	}

	public void markCompletionDeleted(String username, long id) {
		LockedDatabase lockedDb = openWritableSession();
		
		try {
			// Without a username the completion and all its rows are removed; with one, only that
			// user's CompletionUser row is flagged deleted.
			if (username == null) {
				deleteCompletion(id);
			} else {
				lockedDb.execSql("update completionuser set deleted = 1 where completionid = ? and username = ?",
					id + "", username);
			}
		} finally {
			lockedDb.close();
		}
	}
	
	public void deleteCompletion(long id) {
		LockedDatabase lockedDb = openWritableSession();
		try {
			deleteCompletionRows(id, lockedDb);
		} finally {
			lockedDb.close();
		}
	}
	
	private void deleteCompletionRows(long id, LockedDatabase lockedDb) {
		// Stage rows go first, then the completion, then its per-user rows, all keyed by the
		// completion id.
		lockedDb.execSql("DELETE FROM StageCompletion WHERE plancompid = ?", id + "");
		lockedDb.execSql("DELETE FROM PlanCompletion WHERE id = ?", id + "");
		lockedDb.execSql("DELETE FROM CompletionUser WHERE completionid = ?", id + "");
	}

	void stampCompletion(long id) {
		LockedDatabase lockedDb = openWritableSession();
		try {
			// Sets hw to now in milliseconds, which makes the completion appear in later
			// loadCompletionsForUserSince calls with an older hw.
			lockedDb.execSql("update PlanCompletion set hw = ? where id = ?", new Date().getTime() + "", id + "");
		} finally {
			lockedDb.close();
		}
	}
	
	public void deleteIfUnseen(long id) {
		LockedDatabase lockedDb = openWritableSession();

		try {
			// Grouping by deleted yields each distinct flag value once, so at most a 0 and a 1
			// come back.
			Cursor c = lockedDb.rawQuery("select deleted from completionuser where completionid = ? group by deleted;", new String[]{id + ""});
			boolean notDeleted = false;
			try {
				if (c.moveToFirst()) {
					do {
						if (c.getInt(0) == 0) {
							notDeleted = true;
							break;
						}
					} while (c.moveToNext());
				}
			} finally {
				c.close();
			}
			// The completion is removed when every user row is flagged deleted, and also when it
			// has no user rows at all. Two users with flags 1 and 0 keep it.
			if (!notDeleted) {
				deleteCompletion(id);
			}
		} finally {
			lockedDb.close();
		}
	}
	

	public void saveSeenState(PlanCompletion completion, String username) {
		// Save whether the completion was seen for the current user
		LockedDatabase lockedDb = openWritableSession();
		try {
			
			// Upserts the row for this completion and username, writing the seen flag and the
			// share links.
			Cursor c = lockedDb.rawQuery("select completionid from completionuser where completionid = ? and username = ?", 
					new String[]{ completion.getCompletionId() + "", username });
			try {
				if (c.moveToFirst()) {
					lockedDb.execSql("update completionuser set seen = ?, bitly = ?, longlink = ? WHERE completionid = ? AND username = ?",
							completion.isSeen() ? "1" : "0", completion.getBitly(), completion.getLonglink(),
							 completion.getCompletionId() + "", username);
				} else {
					lockedDb.execSql("insert into completionuser(completionid, username, seen, bitly, longlink) values(?,?,?,?,?)",
							completion.getCompletionId() + "", username, 
							completion.isSeen() ? "1" : "0", 
							completion.getBitly(), completion.getLonglink());
				}
			} finally {
				c.close();
			}
		} finally {
			lockedDb.close();
		}
	}

	/**
	 * Update mutable fields in the completion for updated aggregated stats
	 */
	public void updateCompletion(PlanCompletion completion) {
		// Totals are recomputed first; only the fields put below change, while map data, stat data
		// and stages stay as stored.
		completion.computeTotals();
		LockedDatabase lockedDb = openWritableSession();
		try {
			ContentValues values = new ContentValues();
			// The completion must carry both privacy levels, since getLevel is called on them
			// directly.
			values.put("mapPrivacy", completion.getMapPrivacy().getLevel());
			values.put("planPrivacy", completion.getPlanPrivacy().getLevel());
			values.put("hw", completion.getHighwater());
			values.put("upgraded", completion.isUpgraded());
			values.put("runDistance", completion.getRunDistance());
			values.put("totalDistance", completion.getTotalDistance());
			values.put("runTime", completion.getRunTime());
			values.put("totalTime", completion.getTotalTime());
			values.put("fbPost", completion.getFbPost() == null ? "NO" : completion.getFbPost().name());
			values.put("fbMessage", completion.getFbMessage());
			values.put("notes", completion.getNotes());
			if (completion.getCalories() != null) {
				values.put("runCals", completion.getCalories().getRunCals());
				values.put("totalCals", completion.getCalories().getTotalCals());
				values.put("reliableCals", completion.getCalories().isReliable());
			}

			lockedDb.update("PlanCompletion", values, "id = ?", new String[]{completion.getCompletionId() + ""});
		} finally {
			lockedDb.close();
		}
	}

	void setInstanceCompleted(long planInstanceId) {
			
		LockedDatabase lockedDb = openWritableSession();
		try {
			// Marks the instance completed with the current time.
			lockedDb.execSql("update PlanInstance set completed = ? where id = ?",
					new Date(),
					planInstanceId
			);
		} finally {
			lockedDb.close();
		}
	}
	
	public void assignCompletionsToUser() {
		SyncHelper syncHelper = new SyncHelper(context);
		LockedDatabase lockedDb = openWritableSession();
		try {
			// Assign existing completions to the new username
			if (syncHelper.getCurrentAccount() != null) {
				// Rows with no username are removed first, so their completions become unassigned
				// and are picked up by the next two statements.
				lockedDb.execSql("delete from completionuser where username is null");
				// Unassigned completions get hw set to now and the account's privacy defaults;
				// this must come before the insert, because afterwards none of them are unassigned
				// any more.
				lockedDb.execSql("update PlanCompletion set hw = ?, mapPrivacy = ?, planPrivacy = ? WHERE id IN (SELECT a.id FROM PlanCompletion a left join CompletionUser b on a.id = b.completionid where b.completionid is null)", 
						new Date().getTime(), syncHelper.getMapPrivacy().getLevel(), syncHelper.getPlanPrivacy().getLevel()
				);
				// Each unassigned completion gets a row for the current account, not seen and not
				// deleted, with its share links copied over.
				lockedDb.execSql("INSERT INTO CompletionUser(completionid, username, deleted, seen, bitly, longlink) SELECT a.id, ?, 0, 0, a.bitly, a.longlink from PlanCompletion a left join CompletionUser b on a.id = b.completionid where b.completionid is null", 
						syncHelper.getCurrentAccount()
				);
			}
		} finally {
			lockedDb.close();
		}
		
	}
	
	public void updatePrice(String productId, String price) {
		RemoteLogger.log("PRICE", "Updating price: " + productId + " : " + price);
		
		LockedDatabase lockedDb = openWritableSession();
		try {
			// Only the display price changes; authorisation state is untouched.
			lockedDb.execSql("UPDATE authorisations set price = ? WHERE authcode = ?",
				price, 
				productId
			);
		} finally {
			lockedDb.close();
		}
	}

	public void migrateUserRuns(String sourceUser, String targetUser) {
		RemoteLogger.log("PRICE", "Migrating user runs: " + sourceUser + " -> " + targetUser);

		LockedDatabase lockedDb = openWritableSession();
		try {
			// Every CompletionUser row of the source user is renamed to the target user.
			lockedDb.execSql("UPDATE CompletionUser set username = ? WHERE username = ?",
					targetUser,
					sourceUser
			);
		} finally {
			lockedDb.close();
		}
	}
	
	public List<PlanPurchase> listAvailablePurchases(String salt) {
		LockedDatabase lockedDb = openReadableSession();
		List<PlanPurchase> purchases = new ArrayList<PlanPurchase>();
		try {
	
			// Products marked AVAILABLE are listed only if their validation passes
			// LicenseUtils.isLicensed for this device.
			Cursor cursor = lockedDb.rawQuery("SELECT authcode, validation, tx, source FROM Authorisations WHERE authorisation = 'AVAILABLE';", new String[]{});
			if (cursor.moveToFirst()) {
				do {
					String productCode = cursor.getString(0);
					String validation = cursor.getString(1);
					if (LicenseUtils.isLicensed(productCode, context, validation)) {
						RemoteLogger.log("PURCHASE", "Client purchase: " + productCode);
						try {
							// A product whose salted hash can't be made, because the algorithm is
							// missing, is printed and left out; the rest are still listed.
							String hashWithSalt = LicenseUtils.hashWithSalt(productCode, salt);
							PlanPurchase purchase = new PlanPurchase(productCode, validation, hashWithSalt, cursor.getInt(3), cursor.getString(2));
							purchases.add(purchase);
						} catch (NoSuchAlgorithmException e) {
							e.printStackTrace();
						}
						
					}
				} while(cursor.moveToNext());
			}

		} finally {
			lockedDb.close();
		}
		return purchases;
	}

	public void checkTrialExpiry(String productId) {
		long now = System.currentTimeMillis();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String key = "authTime" + productId;
		// The first call for a product stores the current time under "authTime" plus the product
		// id; later calls compare against it.
		long authTime = prefs.getLong(key, 0);
		if (authTime == 0) {
			prefs.edit().putLong(key, now).commit();
		} else if (authTime < (now - 1000 * 60 * 60 * 24)) {
			updatePurchase(productId, PlanPurchaseState.AVAILABLE, 5, "Android Upgrade App purchase");
		}
	}

	// Downgrades are ignored
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
