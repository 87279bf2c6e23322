package net.talveren.asdk.billing.model;

/**
 * One row of the purchase history, as stored in the orderHistory table.
 */
public class PurchaseHistoryItem {
  public final String orderId;
  public final String productId;
  public final String productName;
  /**
   * The order state, one of the gree_order_state_* texts, sometimes followed by "(...)".
   */
  public final String status;
  /**
   * Fields are final, so an item never changes after it is built.
   */
  public final long purchaseTime;

  public PurchaseHistoryItem(String orderId, String productId, String productName, String status, long purchaseTime) {
    this.orderId = orderId;
    this.productId = productId;
    this.productName = productName;
    // Compare status by its leading text, not by equality, since it may carry a "(...)" suffix.
    this.status = status;
    this.purchaseTime = purchaseTime;
  }
}
