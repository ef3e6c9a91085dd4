package com.taltarex.companion.billing;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * Asks the Market for the purchase states behind the given notification ids; the answer comes
 * back as a PURCHASE_STATE_CHANGED intent signed over this request's nonce.
 */
class GetPurchaseInformation extends BillingRequest {
  final String[] notifyIds;
  long nonce;

  GetPurchaseInformation(BillingService service, int startId, String[] notifyIds) {
    super(service, startId);
    this.notifyIds = notifyIds;
  }

  @Override
  protected long sendRequest() throws RemoteException {
    nonce = PurchaseVerifier.nextNonce();
    Bundle bundle = createBundle("GET_PURCHASE_INFORMATION");
    bundle.putLong("NONCE", nonce);
    bundle.putStringArray("NOTIFY_IDS", notifyIds);
    Bundle response = BillingService.marketService.sendBillingRequest(bundle);
    logResponse("getPurchaseInformation", response);
    return response.getLong("REQUEST_ID", Consts.NO_REQUEST_ID);
  }

  @Override
  protected void handleRemoteException(RemoteException e) {
    super.handleRemoteException(e);
    PurchaseVerifier.removeNonce(nonce);
  }
}
