package com.taltarex.companion.billing;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * A billing request that confirms the given purchase state notifications.
 */
class ConfirmNotifications extends BillingRequest {
  final BillingService service;
  final String[] notificationIds;

  /**
   * startId is kept so the service can be stopped for that start once the request leaves the
   * queue.
   */
  public ConfirmNotifications(BillingService service, int startId,
                              String[] notificationIds) {
    super(service, startId);
    this.service = service;
    this.notificationIds = notificationIds;
  }

  /**
   * Creates the bundle that contains the parameters needed in the
   * confirm notifications request and sends it to Android Market.
   * @return the request id from the response, or Consts#NO_REQUEST_ID
   * if it has none.
   * @throws RemoteException
   */
  @Override
  protected long sendRequest() throws RemoteException {
    Bundle bundle = createBundle("CONFIRM_NOTIFICATIONS");
    // The ids are sent exactly as received, including one collected per purchase.
    bundle.putStringArray("NOTIFY_IDS", notificationIds);
    Bundle response = BillingService.marketService.sendBillingRequest(bundle);
    logResponse("confirmNotifications", response);
    // A missing REQUEST_ID yields -1, the same value as NO_REQUEST_ID.
    return response.getLong("REQUEST_ID",
        Consts.NO_REQUEST_ID);
  }

}
