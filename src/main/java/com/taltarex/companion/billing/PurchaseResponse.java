/*
 * Sends a REQUEST_PURCHASE bundle for one product, with the order id as developer payload when it
 * is non-empty. A response code other than RESULT_OK is reported through BillingDispatcher at
 * once, and NO_REQUEST_ID is returned so no later answer is awaited. An OK code forwards the
 * purchase intent and returns the Market's request id, under which BillingRequest stores this
 * request for its later answer.
 */
package com.taltarex.companion.billing;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import com.taltarex.companion.billing.Consts.ResponseCode;

/**
 * Asks the Market to sell productId; orderId goes along as the developer payload. A refused
 * request is answered at once, an accepted one opens the Market's purchase page.
 */
public class PurchaseResponse extends BillingRequest {
  final BillingService service;
  public final String productId;
  public final String orderId;

  public PurchaseResponse(BillingService service, String productId, String orderId) {
    super(service, -1);
    this.service = service;
    this.productId = productId;
    this.orderId = orderId;
  }

  @Override
  protected long sendRequest() throws RemoteException {
    Bundle bundle = createBundle("REQUEST_PURCHASE");
    bundle.putString("ITEM_ID", productId);
    // An empty order id counts as none, so no DEVELOPER_PAYLOAD key is sent at all.
    if (orderId != null && orderId.length() > 0) {
      bundle.putString("DEVELOPER_PAYLOAD", orderId);
    }
    Bundle response = BillingService.marketService.sendBillingRequest(bundle);
    logResponse("requestPurchase", response);
    ResponseCode code = ResponseCode.fromIndex(response.getInt("RESPONSE_CODE"));
    // This is the only place handleResponse runs during sending; accepted requests hear their code
    // later through the request id.
    if (code != ResponseCode.RESULT_OK) {
      handleResponse(code);
      return Consts.NO_REQUEST_ID;
    }
    PendingIntent purchaseIntent = response.getParcelable("PURCHASE_INTENT");
    if (purchaseIntent != null) {
      // A missing intent still returns the request id, and the purchase page opens only when an
      // intent came back.
      BillingDispatcher.forwardIntent(purchaseIntent, new Intent());
    }
    return response.getLong("REQUEST_ID", Consts.NO_REQUEST_ID);
  }

  @Override
  protected void handleResponse(ResponseCode response) {
    BillingDispatcher.onPurchaseResponse(service, this, response);
  }
}
