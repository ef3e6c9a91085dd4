// Stand-in for the old Android Market billing service (AIDL interface com.android.vending.billing.IMarketBillingService).
// It answers unpaid: billing is supported, a purchase request ends cancelled by the user and a restore
// finds nothing.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMarketBillingService extends IInterface {

    Bundle sendBillingRequest(Bundle request) throws RemoteException;

    abstract class Stub extends Binder implements IMarketBillingService {
        /** With no Market on the device (a null or foreign binder) the stand-in store answers. */
        public static IMarketBillingService asInterface(IBinder binder) {
            if (binder instanceof IMarketBillingService) {
                return (IMarketBillingService) binder;
            }
            return new StandIn();
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /** The stand-in store: response codes are the Market's RESULT_* positions (0 OK, 1 user cancelled). */
    class StandIn extends Stub {
        private static long nextRequestId = 1;

        @Override
        public Bundle sendBillingRequest(Bundle request) {
            String method = request.getString("BILLING_REQUEST");
            Bundle response = new Bundle();
            response.putInt("RESPONSE_CODE", "REQUEST_PURCHASE".equals(method) ? 1 : 0);
            if (!"CHECK_BILLING_SUPPORTED".equals(method)) {
                synchronized (StandIn.class) {
                    response.putLong("REQUEST_ID", nextRequestId++);
                }
            }
            return response;
        }
    }
}
