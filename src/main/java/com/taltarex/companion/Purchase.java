/*
 * Builds the list of plans that can be bought or selected from the purchase XML resource, applies
 * each plan's authorisation state from the Authorisations table, and starts a purchase by one of
 * three routes. onResume parses the resource into a flat array in which each plan is followed by
 * its programs, binds that array to the list, then refreshAuthorisations updates the states and
 * drops plans priced UNAVAILABLE that are not owned. onPause discards the array, so every resume
 * rebuilds it. plansByCode links database rows to parsed plans, and setupDone gates the in-app
 * purchase route.
 */
package com.taltarex.companion;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.taltarex.companion.billing.BillingDispatcher;
import com.taltarex.companion.billing.BillingService;
import com.taltarex.companion.newbilling.BillingHelper;
import com.taltarex.companion.server.ServerConfig;
import com.taltarex.util.RemoteLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Screen that allows users to purchase additional training plans.
 * 
 * If launched with "select" param will equip the screen for selecting a plan to run.
 */
public class Purchase extends ListActivity {
	
	/**
	 * Maps a plan's code attribute to the separate store package that is opened when neither
	 * BlackBerry nor in-app billing applies; a code missing from this map, such as the unlimited
	 * one, opens nothing.
	 */
	private static Map<String, String> marketPackages = new HashMap<String, String>();
	static{
		marketPackages.put("com.taltarex.companion.upgradecode", "com.taltarex.authfivek");
		marketPackages.put("com.taltarex.companion.newten", "com.taltarex.authtenk");
		marketPackages.put("com.taltarex.companion.improver", "com.taltarex.authimprover"); 
	}
	
    BillingService billingService;

    PurchaseListAdapter adapter;
    
    /**
     * Flat array behind the adapter: each PlanPurchase2 is followed by its PlanItem programs, in
     * resource order. It is null between onPause and the next loadPlans.
     */
    private Object[] items;
    private Handler handler;
    
    private boolean onQnx;
    private BillingPurchaseObserver billingObserver;
    
    boolean billingReady = false;
    boolean billingSupported = true;

    /**
     * Keyed by the code attribute, which is stored in planName; it is filled while parsing and
     * matched against the authcode column of Authorisations rows.
     */
    final Map<String, PlanPurchase2> plansByCode = new HashMap<String, PlanPurchase2>();

	/**
	 * From the intent's select extra; in this mode plans marked hide="true" are left out.
	 */
	boolean selectMode = false;
	GoogleAnalyticsTracker tracker;

	//====== NEW BILLING ==========

	BillingHelper marketBilling;

	/**
	 * Set by onSetupFinished; until then startPurchase ignores taps on the in-app route.
	 */
	boolean setupDone = false;

	boolean useInAppBilling = false;
	boolean unlimitedOwned = false;

	boolean awaitingPurchase = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		selectMode = getIntent().getBooleanExtra("select", false);		
		if (selectMode)
			setTitle("Select plan");
		else
			setTitle("Upgrade");

		AnalyticsTracker tracker = AnalyticsTracker.init(getApplication());
		tracker.start2();
		this.tracker = GoogleAnalyticsTracker.getInstance();
		this.tracker.trackPageView("purchase/purchaseScreen");
		this.tracker.dispatch();

		handler = new Handler();
		onQnx = System.getProperty("os.name").equals("qnx");
		// Start service
		if(onQnx){
			billingObserver = new BillingPurchaseObserver(Purchase.this, handler);
			billingService = new BillingService();
			billingService.attachContext(this);

			// The list is still null at this point, so the refresh inside returns early and only
			// the flag takes effect until onResume.
			onSetupFinished();
		}
		
		enableHomeUp();

		// With ServerConfig enabled, store setup runs asynchronously and reports to
		// BillingRestoreListener; otherwise setup counts as done at once.
		if(ServerConfig.enabled){
			marketBilling = new BillingHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
			marketBilling.startSetup(new BillingRestoreListener(this));
		} else{
			onSetupFinished();
		}

     }

    protected void onSetupFinished() {
    	setupDone = true;
    	refreshAuthorisations();
	}
    
	@SuppressLint("NewApi")
	private void enableHomeUp() {
		if (Build.VERSION.SDK_INT > 10) {
			ActionBar actionBar = getActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
		}
	}

	@Override
	protected void onDestroy() {
		if(marketBilling != null){
			// Errors from dispose are swallowed so that teardown still reaches the analytics stop
			// and super.onDestroy.
			try{
				marketBilling.dispose();
			} catch(Exception e){}
			marketBilling = null;
		}
		AnalyticsTracker.get().stop2();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		try {
			// A parse failure is only printed and leaves the list without an adapter.
			loadPlans();
	        // Set the billing purchase observer
			if(onQnx){
				BillingDispatcher.setListener(billingObserver);
				// Dialog 1 is the Market Unavailable warning.
				if (!this.billingService.checkBillingSupported()) {
					showDialog(1);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}

		super.onResume();
	}

	private XmlPullParser openXmlResource(final int resource)
			throws XmlPullParserException {
		return getResources().getXml(resource);
	}

	private void loadPlans() throws IOException, XmlPullParserException {
		final ArrayList<Object> planList = new ArrayList<Object>();
		XmlPullParser parser = openXmlResource(R.xml.purchase);
		int type;
		// Scans up to the closing packages tag and hands each package start tag to readPlan, which
		// consumes everything up to its own closing tag.
		while (((type = parser.next()) != XmlPullParser.END_TAG)
				|| (!parser.getName().equals("packages"))) {
			if ((type == XmlPullParser.START_TAG)
					&& (parser.getName().equals("package"))) {
				readPlan(parser, planList);
			}
		}
		items = planList.toArray();
		adapter = new PurchaseListAdapter(this, this, items);
		setListAdapter(adapter);
		// Load the authorisation status of all the plans
		refreshAuthorisations();
	}

	private void readPlan(final XmlPullParser parser,
			final ArrayList<Object> planList) throws IOException,
			XmlPullParserException {
		int type;
		PlanPurchase2 plan = new PlanPurchase2(this);
		String hideString = parser.getAttributeValue(null, "hide");
		// A hidden plan is skipped only in select mode. Returning here leaves the parser on the
		// package start tag, so the loop in loadPlans walks through its children, whose program
		// tags match nothing there.
		if(selectMode && hideString != null && hideString.equals("true")){
			return;
		}
		plan.timestamp = 0;
		plan.planId = parser.getAttributeValue(null, "name");

		// The price attribute goes to planCode and the code attribute to planName; planName is the
		// key used from here on, e.g. code="com.taltarex.companion.newten" gives that planName.
		plan.planCode = parser.getAttributeValue(null, "price");
		plan.planName = parser.getAttributeValue(null, "code");

		// Every plan starts as purchase required until refreshAuthorisations applies its database
		// row.
		plan.state = PlanPurchaseState.PURCHASE_REQURED;
		planList.add(plan);
		while (((type = parser.next()) != XmlPullParser.END_TAG)
				|| (!parser.getName().equals("package"))) {
			if ((type == XmlPullParser.START_TAG)
					&& (parser.getName().equals("program"))) {
				readProgram(parser, planList, plan);
			}
		}
		// If two packages share a code, the later one replaces the earlier in the map, but both
		// stay in the list.
		this.plansByCode.put(plan.planName, plan);
	}

	private void readProgram(final XmlPullParser parser,
			final ArrayList<Object> planList, PlanPurchase2 plan)
			throws IOException, XmlPullParserException {
		int type;
		// Appending here places each program right after its plan and earlier siblings, which
		// gives the flat list its order; the item and the plan are then linked both ways.
		PlanItem item = new PlanItem(this);
		planList.add(item);
		item.itemName = parser.getAttributeValue(null, "name");
		item.itemId = parser.getAttributeValue(null, "id");
		item.itemValue = parser.getAttributeValue(null, "trial");
		item.itemType = "";
		plan.items.add(item);
		item.plan = plan;
		// Text inside the program element becomes itemType; with several text nodes the last one
		// wins, and with none it stays empty.
		while (((type = parser.next()) != XmlPullParser.END_TAG)
				|| (!parser.getName().equals("program"))) {
			if ((type == XmlPullParser.START_TAG)
					&& (parser.getName().equals("xxx"))) {
			}
			if (type == XmlPullParser.TEXT) {
				item.itemType = parser.getText();
			}
		}
	}

	// ================================================

	final void refreshAuthorisations() {
		// Returns early while no list is loaded, for example before the first onResume or after
		// onPause.
		if(this.items == null){
			return;
		}
		RunDatabase d = new RunDatabase(this);
		LockedDatabase db = d.openWritableSession();
		try {
			// Columns by index: 0 id, 2 authorisation, a PlanPurchaseState name parsed with
			// valueOf, which throws on any other text, 3 authcode, and 4 price.
			Cursor cursor = db
					.rawQuery(
							"SELECT a.id as _id, a.name, a.authorisation, a.authcode, a.price FROM Authorisations a ",
							new String[] {});
			if (cursor.moveToFirst()) {
				do {
					String code = cursor.getString(3);
					PlanPurchaseState state = PlanPurchaseState
							.valueOf(cursor.getString(2));
					if("com.taltarex.companion.unlimited".equals(code) && state == PlanPurchaseState.AVAILABLE){
						unlimitedOwned   = true;
					}
					PlanPurchase2 plan = this.plansByCode.get(code);
					if (plan != null) {
						// The row id is stored as the timestamp and the price replaces planCode;
						// an upgrade granted in TaltaRex then forces AVAILABLE whatever the row
						// says.
						plan.timestamp = cursor.getLong(0);
						plan.state = state;
						TaltaRex app = ((TaltaRex) getApplication());
						plan.planCode = cursor.getString(4);
						if(app.isCodeUpgraded(plan.planName)){
							plan.state = PlanPurchaseState.AVAILABLE;
						}
						// A plan priced UNAVAILABLE that is not owned is removed from a copy of
						// the array together with its programs, and a new adapter is bound to the
						// shortened array.
						if(plan.planCode.equals("UNAVAILABLE") && plan.state != PlanPurchaseState.AVAILABLE){
							List<Object> current = new ArrayList<Object>(Arrays.asList(this.items));
							current.remove(plan);
							for(PlanItem i : plan.items){
								current.remove(i);
							}
							this.items = current.toArray();
							adapter = new PurchaseListAdapter(this, this, items);
							setListAdapter(adapter);
						}
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		} finally {
			db.close();
		}
		// Notifies for state changes on the plans that stayed in the list.
		if (adapter != null)
			adapter.notifyDataSetChanged();
		
	}

	@Override
	protected void onPause() {
		// Dropping the list makes refreshAuthorisations a no-op while paused, and onResume parses
		// the resource again.
		if(this.items != null){
			this.items = null;
			this.setListAdapter(null);
			this.adapter = null;
		}
		super.onPause();
	}

	void startPurchase(PlanPurchase2 item) {
		// Do nothing if plan already owned
		if(item.state != PlanPurchaseState.PURCHASE_REQURED) return;
		RemoteLogger.log("RUN", "Purchasing : " + item.planName);
		// pkg is used only by the store-page route below.
		String pkg = marketPackages.get(item.planName);
		RemoteLogger.log("RUN", "Purchasing : " + pkg);
		
		if(onQnx){
			// BLACKBERRY BILLING
			
			if (billingSupported) {
				RemoteLogger.log("RUN", "Requesting purchase : " + item.planName);
				awaitingPurchase = false;
				// Dots become underscores, e.g. "com.taltarex.companion.newten" becomes
				// "com_taltarex_companion_newten".
				boolean requestPurchase = billingService.requestPurchase(item.planName.replace('.','_'), "");
				if (!requestPurchase) {
					RemoteLogger.log("PURCHASE", "Error with BB purchase.");
				}	
			} else{
				// Show error
				showDialog(1);
			}
		} else if(useInAppBilling){
			// Taps before setup finishes are ignored; the progress dialog and the database are
			// handed to PurchaseResultListener, which receives the outcome of the purchase.
			if(setupDone){
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage("Authorising purchase");
				progressDialog.show();
				final RunDatabase db = new RunDatabase(this);
				marketBilling.launchPurchaseFlow(this, item.planName, 1, new PurchaseResultListener(this, progressDialog, db));
			}
		} else{
		
			if (pkg != null) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=" + pkg));
				startActivity(intent);
			}
		}
		
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// Only id 1 is defined; any other id yields no dialog.
		switch (id) {
		case 1:
			return builder
					.setTitle("Market Unavailable")
					.setMessage(
							"You are running an out-of-date Android Market. "
									+ "To support in-app billing you must upgrade to "
									+ "a later version, if available.")
					.setPositiveButton(android.R.string.ok, null).create();
		}
		return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		marketBilling.handleActivityResult(requestCode, resultCode, data);
	}

	void hideProgress() {
		// Nothing on this screen shows progress while the store is queried.
	}

	public void queryInventory(){
		// Asks the store about all four codes, including unlimited, which has no entry in
		// marketPackages; the listener receives the same list.
		List<String> additionalSkuList = new ArrayList<String>();
		additionalSkuList.add("com.taltarex.companion.upgradecode");
		additionalSkuList.add("com.taltarex.companion.improver");
		additionalSkuList.add("com.taltarex.companion.newten");
		additionalSkuList.add("com.taltarex.companion.unlimited");
		marketBilling.queryInventoryAsync(true, additionalSkuList, new InventoryResultListener(this, additionalSkuList));		
	}
	
}
