// Stand-in for the Play in-app billing service (AIDL interface com.android.vending.billing.IInAppBillingService),
// with only the calls BillingHelper makes. It answers unpaid: billing is supported, nothing is owned,
// no product details are known and a purchase ends cancelled by the user. Only test code may set it
// paid; the app never does.
package com.android.vending.billing;

import android.app.ActivityThread;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public interface IInAppBillingService extends IInterface {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        /** With no store on the device (a null or foreign binder) the stand-in store answers. */
        public static IInAppBillingService asInterface(IBinder binder) {
            if (binder instanceof IInAppBillingService) {
                return (IInAppBillingService) binder;
            }
            return new StandIn();
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /** The stand-in store. Response codes: 0 OK, 1 user cancelled. */
    class StandIn extends Stub {
        /** Test code only: when true a purchase goes through and stays owned while paid. */
        public static volatile boolean paid;
        /** Purchase data (JSON) bought in paid mode. */
        public static final ArrayList<String> owned = new ArrayList<String>();

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return 0;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Bundle response = new Bundle();
            response.putInt("RESPONSE_CODE", 0);
            response.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
            return response;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                   String developerPayload) throws RemoteException {
            Bundle response = new Bundle();
            if (!paid) {
                response.putInt("RESPONSE_CODE", 1);
                return response;
            }
            String data;
            try {
                data = new JSONObject().put("orderId", "SI." + System.nanoTime()).put("packageName", packageName)
                        .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                        .put("developerPayload", developerPayload).put("purchaseToken", "token." + System.nanoTime())
                        .toString();
            } catch (JSONException e) {
                throw new RemoteException(e.getMessage());
            }
            synchronized (owned) {
                owned.add(data);
            }
            // The store's page would answer with this result; a test hands it to onActivityResult.
            Intent result = new Intent("com.android.vending.billing.PURCHASE").putExtra("RESPONSE_CODE", 0)
                    .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", "");
            response.putInt("RESPONSE_CODE", 0);
            response.putParcelable("BUY_INTENT", PendingIntent.getActivity(ActivityThread.currentApplication(), 0,
                    result, PendingIntent.FLAG_IMMUTABLE));
            return response;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> data = new ArrayList<String>();
            ArrayList<String> signatures = new ArrayList<String>();
            if (paid) {
                synchronized (owned) {
                    for (String purchase : owned) {
                        data.add(purchase);
                        signatures.add("");
                    }
                }
            }
            Bundle response = new Bundle();
            response.putInt("RESPONSE_CODE", 0);
            response.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            response.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return response;
        }
    }
}
