package com.taltarex.companion.billing;

import android.os.Bundle;
import android.os.RemoteException;

import com.taltarex.companion.billing.Consts.ResponseCode;
import com.taltarex.util.RemoteLogger;

/**
 * A request to the Market billing service. While the service is bound it is sent at once;
 * otherwise it waits in BillingService.pendingRequests until the bind completes.
 */
public abstract class BillingRequest {
  private final BillingService service;
  private final int startId;

  public BillingRequest(BillingService service, int startId) {
    this.service = service;
    this.startId = startId;
  }

  public int getStartId() {
    return startId;
  }

  /**
   * @return true when the request was sent or is waiting for the bind
   */
  public boolean execute() {
    if (sendIfBound()) {
      return true;
    }
    if (service.bindMarketService()) {
      BillingService.pendingRequests.add(this);
      return true;
    }
    return false;
  }

  /**
   * Sends the request when the service is bound and returns true; false leaves it waiting.
   */
  boolean sendIfBound() {
    if (BillingService.marketService == null) {
      return false;
    }
    try {
      long requestId = sendRequest();
      if (requestId >= 0) {
        BillingService.requestsById.put(requestId, this);
      }
    } catch (RemoteException e) {
      handleRemoteException(e);
    }
    return true;
  }

  protected Bundle createBundle(String method) {
    Bundle request = new Bundle();
    request.putString("BILLING_REQUEST", method);
    request.putInt("API_VERSION", 1);
    request.putString("PACKAGE_NAME", service.getPackageName());
    return request;
  }

  protected void logResponse(String method, Bundle response) {
    RemoteLogger.log("BillingService", method + " received "
        + ResponseCode.fromIndex(response.getInt("RESPONSE_CODE")));
  }

  /**
   * The service died: it must be bound again before the next request.
   */
  protected void handleRemoteException(RemoteException e) {
    RemoteLogger.log("BillingService", "remote billing service crashed: " + e);
    BillingService.marketService = null;
  }

  /**
   * The Market's answer to a request that got a request id; most requests ignore it.
   */
  protected void handleResponse(ResponseCode response) {
  }

  /**
   * @return the Market's request id, or Consts#NO_REQUEST_ID
   */
  protected abstract long sendRequest() throws RemoteException;
}
