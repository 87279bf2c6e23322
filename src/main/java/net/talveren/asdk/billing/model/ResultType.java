package net.talveren.asdk.billing.model;

/**
 * The kind of a purchase or resend outcome.
 * <p>
 * PurchaseResult takes Success to Pending, ResendResult takes Success, NotFound and Failed.
 * </p>
 */
public enum ResultType {
  Success, Canceled, PurchaseError, AcknowledgeError, CommitError, ConsumeError, Pending, NotFound, Failed
}
