/*
 * Drives the purchase screen, the start-up store check, the old Market billing path and
 * authorisation links under Robolectric, and checks what each one leaves in the Authorisations
 * table. Helpers open a screen and then call settle, which keeps idling and sleeping so that
 * answers posted from another thread reach the main looper before any assertion. rows and collect
 * flatten each list row to its visible texts, and stored reads one product's row as
 * "authorisation/source". The After method resets static state that every test shares:
 * IInAppBillingService.StandIn's paid flag and owned set, the billing service's connection and the
 * dispatcher's listener.
 */
package com.taltarex.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.IMarketBillingService;
import com.taltarex.companion.billing.BillingDispatcher;
import com.taltarex.companion.billing.BillingService;

import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    /**
     * Product code that most tests buy and check; its buy row is index 10 of the purchase list.
     */
    static final String IMPROVER = "com.taltarex.companion.improver";
    /**
     * Bind action of the in-app billing service; declaring it unbindable leaves the app with no
     * store service, which sends a buy to the market page and start-up to the old billing restore.
     */
    static final String STORE = "com.android.vending.billing.InAppBillingService.BIND";

    /**
     * Runs after each test because this state is static: a paid flag or owned product left by one
     * test would make the next test's store report a purchase.
     */
    @After
    public void unpaid() {
        IInAppBillingService.StandIn.paid = false;
        IInAppBillingService.StandIn.owned.clear();
        // A fresh BillingService is told its service disconnected, with null for the component
        // name, to drop the connection the last test left.
        new BillingService().onServiceDisconnected(null);
        BillingDispatcher.setListener(null);
    }

    /**
     * Returns each entry's message for the tag in logged order; the list is empty when nothing was
     * logged under it.
     */
    static List<String> logs(String tag) {
        List<String> sent = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            sent.add(item.msg);
        }
        return sent;
    }

    /** Runs the main looper until the store's answers, posted from the inventory thread, are in. */
    static void settle() throws InterruptedException {
        // 40 rounds of idle plus a 25 ms sleep give the other thread about a second to post its
        // answers; the final idle runs whatever was posted during the last sleep.
        for (int i = 0; i < 40; i++) {
            Host.idle();
            Thread.sleep(25);
        }
        Host.idle();
    }

    static Purchase openPurchase() throws Exception {
        // setup() takes the activity through create, start and resume, so the screen has already
        // asked the store for its catalogue when settle starts waiting.
        Purchase screen = Robolectric.buildActivity(Purchase.class, new Intent(Host.app(), Purchase.class))
                .setup().get();
        settle();
        return screen;
    }

    /** Starts the activity that the manifest names for a link (VIEW with data), as a browser would. */
    static OpenScreen openLink(String link) throws Exception {
        Host.runService();
        // The VIEW intent, with the BROWSABLE category and limited to the app's own package,
        // resolves to the activity the manifest declares for the link; the first match is taken,
        // and get(0) throws if nothing handles the link.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
                .setPackage(Host.app().getPackageName());
        ResolveInfo info = Host.app().getPackageManager().queryIntentActivities(intent, 0).get(0);
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        // The resolved class is loaded by name and the activity is cast to OpenScreen, so the link
        // has to resolve to that activity or a subclass of it.
        OpenScreen screen = (OpenScreen) Robolectric.buildActivity(
                Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
        settle();
        return screen;
    }

    /** The visible texts of each row of the list, " | " between views; "(off)" marks a disabled one. */
    static List<String> rows(Activity screen) {
        // The list uses the platform's list id, so the same lookup works for any
        // ListActivity-style screen.
        ListView list = screen.findViewById(android.R.id.list);
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            StringBuilder b = new StringBuilder();
            // getView with no view to reuse inflates a new row each time, so the texts follow the
            // adapter's current data rather than views already on screen.
            collect(list.getAdapter().getView(i, null, list), b);
            texts.add(b.toString());
        }
        return texts;
    }

    /**
     * Depth-first, so texts come in layout order. Buttons are TextViews too, which is why a price
     * such as "Buy: $1.60" is part of the row. Hidden views are skipped, and "(off)" follows a
     * disabled view's text with no space, as in "Free runs | FREE(off)".
     */
    static void collect(View v, StringBuilder b) {
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), b);
            }
        } else if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
            b.append(b.length() == 0 ? "" : " | ").append(((TextView) v).getText()).append(v.isEnabled() ? "" : "(off)");
        }
    }

    /**
     * Clicks the buy button on a newly inflated view for the row; the list needs no layout pass
     * for this.
     */
    static void buy(Purchase screen, int row) {
        ListView list = screen.findViewById(android.R.id.list);
        list.getAdapter().getView(row, null, list).findViewById(R.id.buttonBuy).performClick();
    }

    /** authorisation/source of the product's Authorisations row. */
    static String stored(String code) {
        // Opens a new RunDatabase helper on each call, and try-with-resources closes the cursor.
        // If the code has no Authorisations row, getString throws, so every product a test checks
        // must have been written.
        try (Cursor c = new RunDatabase(Host.app()).getReadableDatabase().rawQuery(
                "SELECT authorisation, source FROM Authorisations WHERE authcode = ?", new String[] {code})) {
            c.moveToFirst();
            // Joins the two columns, with the source read as an int, e.g. "PURCHASE_REQURED/0".
            return c.getString(0) + "/" + c.getInt(1);
        }
    }

    @Test
    public void listsTheCatalogueAndAnUnpaidBuyEndsCancelled() throws Exception {
        Purchase screen = openPurchase();

        List<String> rows = rows(screen);
        assertEquals("Couch to 5K | Buy: $1.60", rows.get(0));
        assertEquals("Couch to 5K | From the couch to a 30 minute run in nine weeks | Free trial: Weeks 1 and 2",
                rows.get(1));
        assertEquals("Free runs | FREE(off)", rows.get(4));
        assertEquals("5K and 10K Improver | Buy: $1.60", rows.get(10));
        assertEquals("Unlimited: every plan | Buy: $3.20", rows.get(12));
        // the removed Bridge package (price UNAVAILABLE, not owned) is left out
        assertEquals(13, rows.size());
        // restore: the store owns nothing for us
        assertEquals("PURCHASE_REQURED/0", stored(IMPROVER));

        buy(screen, 10);
        settle();

        // The StandIn is unpaid, so the buy ends with no sale. The progress dialog was shown and
        // is dismissed again, no store page is requested, and the product's row keeps source 0.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        assertFalse(progress.isShowing());
        assertNull(shadowOf(screen).getLastIntentSenderRequest());
        assertEquals("PURCHASE_REQURED/0", stored(IMPROVER));
        assertEquals("5K and 10K Improver | Buy: $1.60", rows(screen).get(10));
        assertFalse(((TaltaRex) Host.app()).hasPurchases());
    }

    /**
     * Paid from test code, the store sells; but the screen checks the purchase against its given key,
     * and the start-up check against the app's store key, and the stand-in can sign for neither.
     */
    @Test
    public void aPaidPurchaseIsCheckedAgainstTheAppsKeys() throws Exception {
        Purchase screen = openPurchase();
        // Set only after the screen has opened, so the start-up check saw nothing paid and only
        // the buy meets a paying store.
        IInAppBillingService.StandIn.paid = true;

        buy(screen, 10);
        // the store's page answers with the purchase it made
        shadowOf(screen).getLastIntentSenderRequest().send();
        Intent storeAnswer = shadowOf(Host.app()).getNextStartedActivity();
        // The store's answer is passed to onActivityResult by hand, with request code 1 and
        // RESULT_OK, as the screen would receive it from the store page.
        screen.onActivityResult(1, Activity.RESULT_OK, storeAnswer);
        settle();

        // The answer does name the bought product, yet the row stays unpurchased with source 0, so
        // the screen refused the purchase.
        assertEquals(IMPROVER, new org.json.JSONObject(storeAnswer.getStringExtra("INAPP_PURCHASE_DATA"))
                .getString("productId"));
        assertEquals("PURCHASE_REQURED/0", stored(IMPROVER));

        // the next start-up check finds the purchase owned, but not signed with the app's key
        Host.launch();
        settle();
        // The source changes from 0 to 1, so the start-up check rewrote the row, and the status is
        // still unpurchased.
        assertEquals("PURCHASE_REQURED/1", stored(IMPROVER));
    }

    @Test
    public void withNoStoreServiceBuyOpensTheMarketPage() throws Exception {
        // With no bindable store, the buy starts a market details intent whose id differs from the
        // product code.
        shadowOf(Host.app()).declareActionUnbindable(STORE);
        Purchase screen = openPurchase();

        buy(screen, 10);

        assertEquals("market://details?id=com.taltarex.authimprover",
                shadowOf(screen).getNextStartedActivity().getDataString());
    }

    @Test
    public void startUpStoreCheckWritesEverySku() throws Exception {
        OpenScreen screen = (OpenScreen) Host.launch();
        settle();

        // Each upgrade package gets a row from the start-up check with source 1, since nothing is
        // owned; the sku is the assertion message, so a failure names the product.
        for (String sku : UpgradeCodes.upgradePackages) {
            assertEquals(sku, "PURCHASE_REQURED/1", stored(sku));
        }
        // When the check has finished, the screen's billing field is null.
        assertNull(screen.billing);
    }

    @Test
    public void whenStoreSetupFailsTheOldBillingRestoreRuns() throws Exception {
        // Drops any connection left in the billing service before the store is made unbindable, so
        // the fallback has to start from nothing.
        new BillingService().onServiceDisconnected(null);
        shadowOf(Host.app()).declareActionUnbindable(STORE);

        OpenScreen screen = (OpenScreen) Host.launch();
        settle();

        // The fallback shows its toast and marks the database as initialised in the activity's
        // private preferences. It logs a restore answered with RESULT_OK, and the product's row
        // still has source 0.
        assertTrue(ShadowToast.showedToast("Restoring purchases"));
        assertTrue(screen.getPreferences(Activity.MODE_PRIVATE).getBoolean("db_initialized", false));
        List<String> sent = logs("BillingService");
        assertTrue(sent.toString(), sent.contains("restoreTransactions received RESULT_OK"));
        assertEquals("PURCHASE_REQURED/0", stored(IMPROVER));
    }

    /** Old billing: data answering our nonce, but unsigned or signed with another key, is dropped. */
    @Test
    public void oldBillingDropsPurchasesNotSignedForTheAppsKey() throws Exception {
        // Records each request's NONCE, so the test can build signed data that answers it and can
        // count how many requests reached the Market.
        final List<Long> nonces = new ArrayList<Long>();
        BillingService service = new BillingService();
        service.attachContext(Host.app());
        // Connected with a null component and a service that answers every request with an empty
        // Bundle.
        service.onServiceConnected(null, new IMarketBillingService.Stub() {
            @Override
            public Bundle sendBillingRequest(Bundle request) {
                nonces.add(request.getLong("NONCE"));
                return new Bundle();
            }
        });
        // restoreTransactions sends one request, which gives nonces.get(0).
        service.restoreTransactions();
        // The JSON answers that nonce with one order for the product, with the id written with
        // underscores as the old billing used it.
        String data = "{\"nonce\":" + nonces.get(0) + ",\"orders\":[{\"purchaseState\":0,\"notificationId\":\"n\","
                + "\"productId\":\"com_taltarex_companion_improver\",\"purchaseTime\":1}]}";
        Signature rsa = Signature.getInstance("SHA1withRSA");
        // Signs with SHA1withRSA using a newly generated key pair, so the signature cannot match
        // the app's key.
        rsa.initSign(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
        rsa.update(data.getBytes());
        Intent changed = new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
                .putExtra("inapp_signed_data", data)
                .putExtra("inapp_signature", Base64.encodeToString(rsa.sign(), Base64.DEFAULT));

        // The first command carries the wrong-key signature; the second carries none, once
        // removeExtra has run. Start ids 1 and 2 keep the two commands apart.
        service.handleCommand(changed, 1);
        changed.removeExtra("inapp_signature");
        service.handleCommand(changed, 2);
        settle();

        // One "Null purchases" entry per command: both answers were dropped before any purchase
        // was read.
        assertEquals("[Null purchases, Null purchases]", logs("PURCHASE").toString());
        // no confirmation went to the Market, nothing was written
        assertEquals(1, nonces.size());
        assertEquals("PURCHASE_REQURED/0", stored(IMPROVER));
    }

    /** On QNX a buy goes to the old Market billing once it answers supported; it answers unpaid. */
    @Test
    public void onQnxABuyReachesTheMarketWhichAnswersUnpaid() throws Exception {
        String os = System.getProperty("os.name");
        // os.name is changed only while the screen opens and is put back in finally, so a failure
        // there cannot leave later tests on the QNX path.
        System.setProperty("os.name", "qnx");
        Purchase screen;
        try {
            screen = openPurchase();
        } finally {
            System.setProperty("os.name", os);
        }

        buy(screen, 10);
        settle();

        // The old billing's answer shows only in the BillingService log. No dialog of any kind was
        // shown, and nothing was written or counted as a purchase.
        assertTrue(logs("BillingService").contains("requestPurchase received RESULT_USER_CANCELED"));
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("PURCHASE_REQURED/0", stored(IMPROVER));
        assertFalse(((TaltaRex) Host.app()).hasPurchases());
    }

    @Test
    public void authLinkWithABadCodeIsRefused() throws Exception {
        // The auth value fails the check for this product, so the first toast reports the link as
        // invalid.
        OpenScreen screen = openLink("taltarex://companion?prodid=" + IMPROVER + "&auth=QUJDREVGR0hJSktMTU5PUFFSU1Q=");

        assertEquals("The authorisation link is invalid.", ShadowToast.getTextOfLatestToast());

        // "%25%25" becomes "%%" in the query, which is not Base64, and the same toast follows.
        screen.handleLink(Uri.parse("taltarex://companion?prodid=" + IMPROVER + "&auth=%25%25not*base64"));
        assertEquals("The authorisation link is invalid.", ShadowToast.getTextOfLatestToast());
        screen.handleLink(Uri.parse("taltarex://companion?prodid=" + IMPROVER));
        // A link with no auth also shows a toast, which makes three toasts so far.
        assertEquals(3, ShadowToast.shownToastCount());
        // Only the status prefix is checked, since the source depends on what the start-up check
        // wrote; a refused link leaves the product unpurchased.
        assertTrue(stored(IMPROVER).startsWith("PURCHASE_REQURED/"));

        // the free link code is accepted whatever its auth
        screen.handleLink(Uri.parse("taltarex://companion?prodid=com.taltarex.companion.freelink&auth=x"));
        assertEquals("Upgrade successful.", ShadowToast.getTextOfLatestToast());
        // The free link code is stored as AVAILABLE with source 3.
        assertEquals("AVAILABLE/3", stored("com.taltarex.companion.freelink"));
    }
}
