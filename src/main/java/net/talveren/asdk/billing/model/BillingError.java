/*
 * Defines the integer error codes for billing as fixed negative offsets below one shared base, so
 * every code lies between -101 and -120 and no two codes are equal.
 */
package net.talveren.asdk.billing.model;

/**
 * Box of error codes used in Billing modules.
 */
public class BillingError {
  /**
   * Changing the base moves every code by the same amount; for example UNKNOWN is -100 - 20 =
   * -120.
   */
  public static final int BILLING_ERROR_BASE = -100;
  public static final int BILLING_ERROR_UNKNOWN = BILLING_ERROR_BASE - 20;
  public static final int BILLING_ERROR_NOT_ENABLED = BILLING_ERROR_BASE - 10;
  public static final int BILLING_ERROR_COMMITS = BILLING_ERROR_BASE - 5;
  public static final int BILLING_ERROR_PENDING_EXISTS = BILLING_ERROR_BASE - 7;
  public static final int BILLING_ERROR_OWNED = BILLING_ERROR_BASE - 6;
  public static final int BILLING_ERROR_STORE_ERROR = BILLING_ERROR_BASE - 4;
  public static final int BILLING_ERROR_NO_PRODUCT_DETAILS = BILLING_ERROR_BASE - 3;
  public static final int BILLING_ERROR_TRANSACTION_LOCK = BILLING_ERROR_BASE - 2;
  public static final int BILLING_ERROR_CALLER_INFO = BILLING_ERROR_BASE - 1;
}
