/*
 * Maps the integer purchaseState in a receipt's JSON onto a PurchaseStatus; unreadable JSON and
 * out-of-range states become CANCELED.
 */
package net.talveren.asdk.billing.model;

import org.json.JSONException;
import org.json.JSONObject;

public enum PurchaseStatus {
  PURCHASED, CANCELED, REFUNDED, UNSPECIFIED, PENDING, PENDING_CANCELED;

  public static PurchaseStatus fromReceiptOriginState(String maybeJson) {
    try {
      return PurchaseStatus.valueOf(new JSONObject(maybeJson).getInt("purchaseState"));
    } catch (JSONException e) {
      e.printStackTrace();
      return PurchaseStatus.valueOf(-1);
    }
  }

  static PurchaseStatus valueOf(int state) {
    PurchaseStatus[] values = PurchaseStatus.values();
    // Only states 0 to 4 map by position, so 5 or -1 give CANCELED.
    if (state < 0 || state >= values.length - 1)
      return CANCELED;
    return values[state];
  }
}
