package com.taltarex.companion.billing;

import com.taltarex.companion.OpenScreen;
import com.taltarex.companion.billing.Consts.PurchaseState;
import com.taltarex.companion.newbilling.BillingHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Keeps the nonces of requests that await purchase data, and accepts purchase data only when it
 * is signed for the app's store key and answers one of them (each nonce once).
 */
class PurchaseVerifier {
  private static final SecureRandom random = new SecureRandom();
  private static final HashSet<Long> knownNonces = new HashSet<Long>();

  static synchronized long nextNonce() {
    long nonce = random.nextLong();
    knownNonces.add(nonce);
    return nonce;
  }

  static synchronized void removeNonce(long nonce) {
    knownNonces.remove(nonce);
  }

  /**
   * @return the orders of the signed data, or null when it is missing, unreadable, not signed for
   *     the app's store key or answers no nonce of ours
   */
  static ArrayList<PurchaseInfo> parsePurchases(String signedData, String signature) {
    if (signedData == null || !BillingHelper.verify(OpenScreen.STORE_KEY, signedData, signature)) {
      return null;
    }
    try {
      JSONObject json = new JSONObject(signedData);
      synchronized (PurchaseVerifier.class) {
        if (!knownNonces.remove(json.optLong("nonce"))) {
          return null;
        }
      }
      ArrayList<PurchaseInfo> purchases = new ArrayList<PurchaseInfo>();
      JSONArray orders = json.optJSONArray("orders");
      for (int i = 0; orders != null && i < orders.length(); i++) {
        JSONObject order = orders.getJSONObject(i);
        purchases.add(new PurchaseInfo(PurchaseState.fromIndex(order.getInt("purchaseState")),
            order.has("notificationId") ? order.getString("notificationId") : null,
            order.getString("productId"), order.optString("orderId", ""),
            order.getLong("purchaseTime"), order.optString("developerPayload", "")));
      }
      return purchases;
    } catch (JSONException e) {
      return null;
    }
  }
}
