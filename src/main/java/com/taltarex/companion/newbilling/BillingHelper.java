/*
 * Drives the store's in-app billing service through its life. startSetup binds it,
 * onServiceConnected checks support and marks setup done, and only after that do
 * launchPurchaseFlow and queryInventory pass checkReady. The buy flow holds the single async slot
 * from launch until handleActivityResult or an immediate failure releases it. Purchase data is
 * kept only after verify checks its signature with the base64 public key. Codes of -1000 and below
 * are the helper's own, and getResponseDescription names both kinds.
 */
package com.taltarex.companion.newbilling;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.taltarex.util.RemoteLogger;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the store's in-app billing service: setup, owned items and prices, and the buy flow.
 * Purchase data counts only when its signature verifies with the given public key (base64).
 * One asynchronous operation runs at a time; starting another throws IllegalStateException.
 */
public class BillingHelper implements ServiceConnection {
    /**
     * Passed with every call to the service, together with ITEM_TYPE, so support, purchases,
     * details and buy intents all concern the same API version and item type.
     */
    static final int API_VERSION = 3;
    static final String ITEM_TYPE = "inapp";

    /**
     * Indexed directly by the store's response code, 0 to 8; getResponseDescription reports any
     * code outside that range as Unknown.
     */
    private static final String[] STORE_RESPONSES = {"OK", "User Canceled", "Service Unavailable",
            "Billing Unavailable", "Item Unavailable", "Developer Error", "Error", "Item Already Owned",
            "Item Not Owned"};
    /**
     * Indexed by -1000 - code, so -1001 maps to "Remote exception" and -1006 to "Unknown purchase
     * response".
     */
    private static final String[] HELPER_RESPONSES = {"", "Remote exception", "Bad response received",
            "Purchase signature verification failed", "Send intent failed", "User cancelled",
            "Unknown purchase response"};

    final Context context;
    final String publicKey;
    /**
     * Set when the connection arrives and cleared by onServiceDisconnected or dispose; every call
     * through it runs only after checkReady or inside onServiceConnected.
     */
    IInAppBillingService service;
    boolean bound;
    boolean setupDone;
    boolean disposed;
    /**
     * Both async fields change only inside the synchronized start and end methods; asyncOperation
     * names the holder for the error message a second starter gets.
     */
    boolean asyncInProgress;
    String asyncOperation = "";
    ResultListener setupListener;
    /**
     * Recorded only when the purchase page is actually launched; handleActivityResult answers only
     * a result whose request code matches while a listener is set.
     */
    int purchaseRequestCode;
    PurchaseListener purchaseListener;

    public BillingHelper(Context context, String key) {
        // Only the application context is kept, so binding and unbinding don't depend on any one
        // activity staying alive.
        this.context = context.getApplicationContext();
        this.publicKey = key;
    }

    /**
     * Binds the store's billing service; the listener hears whether in-app billing is supported.
     */
    public void startSetup(ResultListener listener) {
        if (disposed || setupDone) {
            throw new IllegalStateException("Billing helper is disposed or already set up.");
        }
        setupListener = listener;
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Naming the package makes the bind intent explicit, which bindService needs on newer
        // Android versions.
        intent.setPackage("com.android.vending");
        try {
            // bindService returns false when it can't bind; a SecurityException is treated the
            // same way.
            bound = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            bound = false;
        }
        // On a failed bind the listener is cleared and answered at once with code 3, which
        // getResponseDescription names Billing Unavailable.
        if (!bound) {
            setupListener = null;
            listener.onResult(new BillingResult(3, "Billing service unavailable on device."));
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // A connection that arrives after dispose is ignored, so the listener that dispose cleared
        // is never called.
        if (disposed) {
            return;
        }
        service = IInAppBillingService.Stub.asInterface(binder);
        int response;
        try {
            // A RemoteException becomes -1001, so the listener still hears a result; only response
            // 0 marks setup as done.
            response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE);
        } catch (RemoteException e) {
            response = -1001;
        }
        setupDone = response == 0;
        // The listener is taken and cleared before it is called, so one setup answers only once.
        ResultListener listener = setupListener;
        setupListener = null;
        if (listener != null) {
            listener.onResult(new BillingResult(response, setupDone ? "Setup successful." : "Error checking for billing support."));
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }

    /**
     * Unbinds only when the bind had succeeded; afterwards startSetup and checkReady both throw,
     * and a late connection is ignored.
     */
    public void dispose() {
        setupDone = false;
        if (bound) {
            bound = false;
            context.unbindService(this);
        }
        disposed = true;
        service = null;
        setupListener = null;
        purchaseListener = null;
    }

    private void checkReady(String operation) {
        if (disposed || !setupDone) {
            throw new IllegalStateException("Billing helper not ready: can't " + operation);
        }
    }

    synchronized void startAsyncOperation(String operation) {
        // A second operation while one holds the slot throws and names both. For example,
        // queryInventoryAsync during an open purchase page fails with "Can't start refresh
        // inventory because launchPurchaseFlow is in progress."
        if (asyncInProgress) {
            throw new IllegalStateException("Can't start " + operation + " because " + asyncOperation + " is in progress.");
        }
        asyncOperation = operation;
        asyncInProgress = true;
    }

    synchronized void endAsyncOperation() {
        asyncOperation = "";
        asyncInProgress = false;
    }

    /**
     * Asks the store for the item; its page answers through handleActivityResult. A refusal (for
     * example the user cancelling) goes to the listener at once.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, PurchaseListener listener) {
        checkReady("launchPurchaseFlow");
        // The slot taken here is released on each early failure below, or later by
        // handleActivityResult once the store page answers.
        startAsyncOperation("launchPurchaseFlow");
        try {
            Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE, "");
            int response = buy.getInt("RESPONSE_CODE");
            // A non-zero code, for example 7 (Item Already Owned), ends the operation and reaches
            // the listener without a purchase.
            if (response != 0) {
                endAsyncOperation();
                listener.onPurchaseFinished(new BillingResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
            // Saved before the page is launched, so its result can be matched to this flow.
            purchaseRequestCode = requestCode;
            purchaseListener = listener;
            act.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // Cleared so that no later activity result is taken as the answer to this failed
            // launch.
            purchaseListener = null;
            endAsyncOperation();
            listener.onPurchaseFinished(new BillingResult(-1004, "Failed to send intent."), null);
        } catch (RemoteException e) {
            endAsyncOperation();
            listener.onPurchaseFinished(new BillingResult(-1001, "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * The store page's answer to launchPurchaseFlow; other request codes are not ours.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        PurchaseListener listener = purchaseListener;
        // A result with another request code, or one that arrives while no flow is pending, leaves
        // all state untouched for the caller to handle elsewhere.
        if (requestCode != purchaseRequestCode || listener == null) {
            return;
        }
        // The listener is cleared and the slot released before any outcome is reported, so each
        // path below ends the flow exactly once.
        purchaseListener = null;
        endAsyncOperation();
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onPurchaseFinished(new BillingResult(-1005, "User canceled."), null);
            return;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            listener.onPurchaseFinished(new BillingResult(-1006, "Unknown purchase response."), null);
            return;
        }
        // A missing RESPONSE_CODE extra reads as 0. When purchase data is then missing, the result
        // becomes -1002; a non-zero code such as 6 is passed on as it is.
        int response = data.getIntExtra("RESPONSE_CODE", 0);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        if (response != 0 || purchaseData == null) {
            listener.onPurchaseFinished(new BillingResult(response != 0 ? response : -1002, "Problem purchasing item."), null);
            return;
        }
        Purchase purchase;
        try {
            purchase = new Purchase(ITEM_TYPE, purchaseData);
        } catch (JSONException e) {
            listener.onPurchaseFinished(new BillingResult(-1002, "Failed to parse purchase data."), null);
            return;
        }
        // On a failed check the parsed purchase still goes to the listener, with -1003, so the
        // caller can see which sku failed.
        if (!verify(publicKey, purchaseData, signature)) {
            listener.onPurchaseFinished(new BillingResult(-1003, "Signature verification failed for sku " + purchase.getSku()), purchase);
            return;
        }
        listener.onPurchaseFinished(new BillingResult(0, "Success"), purchase);
    }

    public void queryInventoryAsync(InventoryListener listener) {
        queryInventoryAsync(true, null, listener);
    }

    /**
     * Runs queryInventory on its own thread; the listener hears the result on this thread's looper.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, InventoryListener listener) {
        checkReady("queryInventory");
        startAsyncOperation("refresh inventory");
        // new Handler() binds to the calling thread's looper, so the caller must have one; it is
        // created here, not on the new thread, for that reason.
        new Thread(new InventoryRefreshTask(this, querySkuDetails, moreSkus, listener, new Handler())).start();
    }

    /**
     * Owned items (those whose signature verifies) and, when asked, the details of the owned
     * items and of moreSkus.
     */
    public Inventory queryInventory(boolean querySkuDetails, List moreSkus) throws IabException {
        checkReady("queryInventory");
        Inventory inv = new Inventory();
        try {
            // Called with no continuation token, so only the first batch of owned items the store
            // returns is read.
            Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE, null);
            int response = owned.getInt("RESPONSE_CODE");
            if (response != 0) {
                throw new IabException(response, "Error refreshing inventory (querying owned items).");
            }
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The two lists are parallel, with signature i belonging to data i. Items that fail
            // the check are logged and left out of the inventory instead of failing the whole
            // query.
            for (int i = 0; i < data.size(); i++) {
                if (verify(publicKey, data.get(i), signatures.get(i))) {
                    inv.addPurchase(new Purchase(ITEM_TYPE, data.get(i)));
                } else {
                    RemoteLogger.log("BILLING", "Purchase signature verification failed: " + data.get(i));
                }
            }
            if (querySkuDetails) {
                // Details are asked for the owned skus plus moreSkus, each only once; for example,
                // owned [a] with moreSkus [a, b] asks for [a, b].
                ArrayList<String> skus = new ArrayList<String>(inv.getOwnedSkus(ITEM_TYPE));
                if (moreSkus != null) {
                    for (Object sku : moreSkus) {
                        if (!skus.contains(sku)) {
                            skus.add((String) sku);
                        }
                    }
                }
                // With no skus at all, the details call is skipped and the inventory holds only
                // purchases.
                if (!skus.isEmpty()) {
                    Bundle query = new Bundle();
                    query.putStringArrayList("ITEM_ID_LIST", skus);
                    Bundle details = service.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE, query);
                    response = details.getInt("RESPONSE_CODE");
                    if (response != 0) {
                        throw new IabException(response, "Error refreshing inventory (querying prices of items).");
                    }
                    for (String json : details.getStringArrayList("DETAILS_LIST")) {
                        inv.addSkuDetails(new SkuDetails(ITEM_TYPE, json));
                    }
                }
            }
        } catch (RemoteException e) {
            // Remote and JSON failures become IabException with -1001 and -1002, the same codes
            // the purchase flow uses.
            throw new IabException(-1001, "Remote exception while refreshing inventory.", e);
        } catch (JSONException e) {
            throw new IabException(-1002, "Error parsing JSON response while refreshing inventory.", e);
        }
        return inv;
    }

    /**
     * True only when the signature of the data verifies with the public key (SHA1withRSA).
     */
    public static boolean verify(String publicKey, String data, String signature) {
        // A missing key or signature gives false without trying. Any failure later in decoding,
        // key parsing or checking, including null data, is caught and also gives false.
        if (publicKey == null || signature == null || signature.length() == 0) {
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The signature is checked over the data's bytes in the platform's default charset.
            sig.update(data.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }

    public static String getResponseDescription(int code) {
        // For example, -1003 gives index 3 and "-1003:Purchase signature verification failed", 7
        // gives "7:Item Already Owned", and -1007, -999 or 9 fall through to "Unknown".
        if (code <= -1000 && -1000 - code < HELPER_RESPONSES.length) {
            return code + ":" + HELPER_RESPONSES[-1000 - code];
        }
        if (code >= 0 && code < STORE_RESPONSES.length) {
            return code + ":" + STORE_RESPONSES[code];
        }
        return code + ":Unknown";
    }
}
