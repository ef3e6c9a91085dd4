package com.taltarex.companion.billing;

import android.os.Bundle;
import android.os.RemoteException;

import com.taltarex.companion.billing.Consts.ResponseCode;
import com.taltarex.util.RemoteLogger;

/**
 * The CheckBillingSupported request checks whether in-app billing is
 * supported by the Android Market application installed on the device.
 */
class CheckBillingSupported extends BillingRequest {
  final BillingService service;

  public CheckBillingSupported(BillingService service) {
    // Start id -1 never counts as a start id when the queue stops the service.
    super(service, -1);
    this.service = service;
  }

  /**
   * Creates the bundle that contains the parameters needed in the
   * request and sends it to Android Market.
   * @return Consts#NO_REQUEST_ID
   * @throws RemoteException
   */
  @Override
  protected long sendRequest() throws RemoteException {
    Bundle bundle = createBundle("CHECK_BILLING_SUPPORTED");
    // marketService must be bound when this runs.
    Bundle response = BillingService.marketService.sendBillingRequest(bundle);
    int code = response.getInt("RESPONSE_CODE");
    RemoteLogger.log("BillingService", "CheckBillingSupported response code: " +
        ResponseCode.fromIndex(code));

    BillingDispatcher.setPaused(code == ResponseCode.RESULT_OK.ordinal());
    // No Market request id exists, so no later RESPONSE_CODE broadcast is matched to this request.
    return Consts.NO_REQUEST_ID;
  }
}
