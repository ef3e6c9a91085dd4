package com.taltarex.companion.billing;

import android.os.Bundle;
import android.os.RemoteException;

import com.taltarex.companion.billing.Consts.ResponseCode;

/**
 * A request to Android Market to restore all transactions for this
 * application and user account.
 */
public class RestoreTransactions extends BillingRequest {

  final BillingService service;
  /**
   * Held after sending so it can be removed again if the remote call fails.
   */
  long nonce;

  public RestoreTransactions(BillingService service) {
    super(service, -1);
    this.service = service;
  }

  /**
   * Creates the bundle that contains the parameters needed in the
   * restoreTransactions request and sends it to Android Market.
   * @return the request id from the response, or Consts#NO_REQUEST_ID
   * if it has none.
   * @throws RemoteException
   */
  @Override
  protected long sendRequest() throws RemoteException {
    // A fresh nonce for each send. It is stored in the field before the remote call.
    nonce = PurchaseVerifier.nextNonce();
    Bundle bundle = createBundle("RESTORE_TRANSACTIONS");
    bundle.putLong("NONCE", nonce);
    Bundle response = BillingService.marketService.sendBillingRequest(bundle);
    logResponse("restoreTransactions", response);
    return response.getLong("REQUEST_ID",
        Consts.NO_REQUEST_ID);
  }

  /**
   * If the request fails, the nonce is removed again.
   */
  @Override
  protected void handleRemoteException(RemoteException e) {
    super.handleRemoteException(e);
    // Base handling runs first, then the unused nonce is removed from PurchaseVerifier.
    PurchaseVerifier.removeNonce(nonce);
  }

  @Override
  protected void handleResponse(ResponseCode response) {
    // Passes this request along so the dispatcher can tell which request the response belongs to.
    BillingDispatcher.onResponse(service, this, response);
  }
}
