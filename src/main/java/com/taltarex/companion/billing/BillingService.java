package com.taltarex.companion.billing;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IMarketBillingService;
import com.taltarex.companion.RunDatabase;
import com.taltarex.companion.billing.Consts.ResponseCode;
import com.taltarex.util.RemoteLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class BillingService extends Service implements ServiceConnection {
  /**
   * Static so requests can reach the binder. It is null while unbound.
   */
  static IMarketBillingService marketService;
  // Requests waiting for the Market billing service to be bound.
  static LinkedList<BillingRequest> pendingRequests =
      new LinkedList<BillingRequest>();

  /**
   * Maps request ids returned by Market to requests awaiting a RESPONSE_CODE broadcast.
   */
  static HashMap<Long, BillingRequest> requestsById =
      new HashMap<Long, BillingRequest>();

  /**
   * Lets code that creates this service directly give it a Context.
   */
  public void attachContext(Context baseContext) {
    attachBaseContext(baseContext);
  }

  @Override
  public void onStart(Intent intent, int startId) {
    // A restarted service can get a null intent. There is then nothing to handle.
    if (intent == null) {
      return;
    }
    handleCommand(intent, startId);
  }

  public void handleCommand(Intent intent, int startId) {
    String action = intent.getAction();

    RemoteLogger.log("BillingService", "handleCommand() action: " + action);
    if ("com.example.dungeons.CONFIRM_NOTIFICATION".equals(action)) {
      String[] notifyIds = intent.getStringArrayExtra("notification_id");
      confirmNotifications(startId, notifyIds);
    } else if ("com.example.dungeons.GET_PURCHASE_INFORMATION".equals(action)) {
      // This action carries a single id, wrapped so it shares the array-based path.
      String[] notifyIds = new String[] {intent.getStringExtra("notification_id")};
      getPurchaseInformation(startId, notifyIds);
    } else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
      String signedData = intent.getStringExtra("inapp_signed_data");
      String signature = intent.getStringExtra("inapp_signature");
      handlePurchaseStateChanged(startId, signedData, signature);
    } else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
      // A missing request_id gives NO_REQUEST_ID. A missing response code is
      // treated as RESULT_ERROR.
      long requestId = intent.getLongExtra("request_id", Consts.NO_REQUEST_ID);
      int responseCodeIndex = intent.getIntExtra("response_code",
          ResponseCode.RESULT_ERROR.ordinal());
      handleResponse(requestId, ResponseCode.fromIndex(responseCodeIndex));
    }
  }

  /**
   * Binds to the MarketBillingService and returns true if the bind
   * succeeded.
   * @return true if the bind succeeded; false otherwise
   */
  final boolean bindMarketService() {
    try {
      RemoteLogger.log("BillingService", "binding to Market billing service");

      Intent i = new Intent("com.android.vending.billing.MarketBillingService.BIND");
      // Restricts the bind to the Market package.
      i.setPackage("com.android.vending");
      if (bindService(i, this, Context.BIND_AUTO_CREATE)) {
        return true;
      } else {
        RemoteLogger.log("BillingService", "Could not bind to service.");
      }
    } catch (SecurityException e) {
      RemoteLogger.log("BillingService", "Security exception: " + e);
    }
    return false;
  }

  /**
   * Checks if in-app billing is supported.
   * @return the result of executing the request
   */
  public boolean checkBillingSupported() {
    CheckBillingSupported request = new CheckBillingSupported(this);
    return request.execute();
  }

  /**
   * Executes a purchase request for the given product.
   * @param productId the product to buy
   * @param orderId sent along as the developer payload
   * @return the result of executing the request
   */
  public boolean requestPurchase(String productId, String orderId) {
    PurchaseResponse request = new PurchaseResponse(this, productId, orderId);
    return request.execute();
  }


  /**
   * Resets pending purchases and sends a restore transactions request
   * to Android Market.
   * @return the result of executing the request
   */
  public boolean restoreTransactions() {
    RunDatabase database = new RunDatabase(getApplicationContext());
    // Pending purchases are reset before the restore request, so restored transactions rebuild
    // them.
    database.resetPendingPurchases();

    RestoreTransactions request = new RestoreTransactions(this);
    return request.execute();
  }

  /**
   * Confirms receipt of purchase state changes.
   * @param startId an identifier for the invocation instance of this
   *     service
   * @param notifyIds a list of opaque identifiers associated with
   *     purchase state changes.
   * @return the result of executing the request
   */
  private boolean confirmNotifications(int startId, String[] notifyIds) {
    ConfirmNotifications request = new ConfirmNotifications(this, startId, notifyIds);
    return request.execute();
  }

  /**
   * Gets purchase information from Android Market.
   * @param startId an identifier for the invocation instance of this
   *     service
   * @param notifyIds a list of opaque identifiers associated with
   *     purchase state changes.
   * @return the result of executing the request
   */
  private boolean getPurchaseInformation(int startId, String[] notifyIds) {
    GetPurchaseInformation request = new GetPurchaseInformation(this,
        startId, notifyIds);
    return request.execute();
  }

  /**
   * Called when this service receives a purchase state change from
   * Android Market.
   * @param startId an identifier for the invocation instance of this
   *     service
   * @param signedData the signed JSON string
   * @param signature the signature for the signedData
   */
  private void handlePurchaseStateChanged(int startId, String signedData,
      String signature) {
    ArrayList<PurchaseInfo> purchases =
        PurchaseVerifier.parsePurchases(signedData, signature);
    // A null result drops the whole broadcast: nothing is dispatched or confirmed.
    if (purchases == null) {
      RemoteLogger.log("PURCHASE", "Null purchases");
      return;
    }

    ArrayList<String> notifyList = new ArrayList<String>();
    for (PurchaseInfo purchase : purchases) {
      RemoteLogger.log("PURCHASE", "Found: " + purchase.orderId);
      // Every purchase is dispatched, but only those carrying a notification id are confirmed.
      if (purchase.notificationId != null) {
        notifyList.add(purchase.notificationId);
      }

      BillingDispatcher.onPurchaseState(this,
          purchase.state, purchase.productId,
          purchase.orderId, purchase.purchaseTime, purchase.developerPayload);
    }
    // Confirmation is sent after dispatching, and only when at least one id was collected.
    if (!notifyList.isEmpty()) {
      String[] notifyIds = notifyList.toArray(
              new String[notifyList.size()]);
      confirmNotifications(startId, notifyIds);
    }
  }

  /**
   * Called when this service receives a response code from Android Market.
   * @param requestId the identifier for the request
   * @param responseCode the response code for the request
   */
  private void handleResponse(long requestId, ResponseCode responseCode) {
    BillingRequest request = requestsById.get(requestId);
    if (request != null) {
      RemoteLogger.log("BillingService", request.getClass().getSimpleName()
          + ": " + responseCode);
      request.handleResponse(responseCode);
    }
    // Removed even when no request matched, so each id is answered at most once.
    requestsById.remove(requestId);
  }

  /**
   * Removes pending requests whose service is bound. If a request is still
   * unbound, binds to the service and returns; otherwise stops the service
   * for the highest handled start id.
   */
  private void drainQueue() {
    // Stays -1 when nothing was removed, so stopSelf is not called. Requests made with start id -1
    // never trigger it either.
    int maxStartId = -1;

    for (;;) {
      BillingRequest request = pendingRequests.peek();
      if (request != null) {
        if (request.sendIfBound()) {
          pendingRequests.remove();
          int startId = request.getStartId();
          if (maxStartId < startId) {
            maxStartId = startId;
          }
        } else {
          // Stops at the first unbound request, keeping queue order. The rest drain again from
          // onServiceConnected.
          bindMarketService();
          return;
        }
      } else {
        break;
      }
    }
    if (maxStartId >= 0) {
      RemoteLogger.log("BillingService", "stopping service, startId: " + maxStartId);
      // stopSelf with a start id stops the service only if no later start has arrived.
      stopSelf(maxStartId);
    }
  }

  /**
   * This is called when we are connected to the MarketBillingService.
   * This happens after you call bindMarketService().
   */
  public void onServiceConnected(ComponentName name, IBinder service) {
    RemoteLogger.log("BillingService", "Billing service connected");
    // The binder is stored before draining, because queued requests send through it.
    marketService = IMarketBillingService.Stub.asInterface(service);
    drainQueue();
  }

  public void onServiceDisconnected(ComponentName name) {
    RemoteLogger.log("BillingService", "Billing service disconnected");
    // Requests read this field directly, so none may be sent until the next connect.
    marketService = null;
  }


  @Override
  public IBinder onBind(Intent i) {
    // Not bindable: clients reach this service only through start intents.
    return null;
  }
}
