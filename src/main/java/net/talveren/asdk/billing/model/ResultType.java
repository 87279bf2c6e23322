package net.talveren.asdk.billing.model;

/**
 * The kind of a purchase or resend outcome.
 * <p>
 * PurchaseResult takes Success to Pending, ResendResult takes Success, NotFound and Failed.
 * PurchaseActivity switches on the ordinal of a resend result (0 Success, 7 NotFound, 8 Failed),
 * so the constants must not be reordered.
 * </p>
 */
public enum ResultType {
  Success, Canceled, PurchaseError, AcknowledgeError, CommitError, ConsumeError, Pending, NotFound, Failed
}
