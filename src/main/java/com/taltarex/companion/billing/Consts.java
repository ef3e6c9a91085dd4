package com.taltarex.companion.billing;

public class Consts {
  /**
   * Request id used when no request id is available.
   */
  public static long NO_REQUEST_ID = -1;

  /**
   * The possible purchase states for a product.
   */
  public enum PurchaseState {
    PURCHASED,
    CANCELED,
    REFUNDED;

    /**
     * The index is the constant's position, so PURCHASED is 0; do not reorder. Out-of-range values
     * map to CANCELED.
     */
    public static PurchaseState fromIndex(int orderState) {
      PurchaseState[] vals = values();
      if (orderState < 0 || orderState >= vals.length) {
        return CANCELED;
      }
      return vals[orderState];
    }
  }

  /**
   * Result codes of billing responses.
   */
  public enum ResponseCode {

    RESULT_OK,

    RESULT_USER_CANCELED,

    RESULT_SERVICE_UNAVAILABLE,

    RESULT_BILLING_UNAVAILABLE,

    RESULT_ITEM_UNAVAILABLE,

    RESULT_DEVELOPER_ERROR,

    RESULT_ERROR;

    /**
     * Position-based like PurchaseState, so order matters. Out-of-range values map to
     * RESULT_ERROR.
     */
    public static ResponseCode fromIndex(int value) {
      ResponseCode[] vals = values();
      if (value < 0 || value >= vals.length) {
        return RESULT_ERROR;
      }
      return vals[value];
    }
  }
}
