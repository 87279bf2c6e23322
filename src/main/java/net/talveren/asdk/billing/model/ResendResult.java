package net.talveren.asdk.billing.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The resend result.
 */
public class ResendResult {

  /**
   * Builds {@link ResendResult}.
   */
  public static class Builder {
    /**
     * Only these three types pass build(); a null or any other type throws.
     */
    private final ResultType[] allows = new ResultType[]{ResultType.Success, ResultType.Failed, ResultType.NotFound};
    private ResultType resultType;
    private String productId;
    private String orderId;

    /**
     * Build a {@link ResendResult}.
     *
     * @return the {@link ResendResult}. This should not be null.
     */
    public ResendResult build() {
      boolean check = false;
      for (final ResultType allow : allows) {
        if (allow.equals(resultType)) {
          check = true;
          break;
        }
      }
      if (!check) {
        throw new IllegalArgumentException("This type[" + resultType + "] is not allowed here.");
      }
      // Only Failed needs productId. Success and NotFound may be built without one.
      if (resultType == ResultType.Failed && productId == null) {
        throw new IllegalArgumentException("Failed type requires productId data!");
      }
      return new ResendResult(resultType, productId, orderId);
    }

    /**
     * Sets as failed the resend purchase.
     *
     * @return the builder with the failed status. This should not be null.
     */
    public ResendResult.Builder fail() {
      this.resultType = ResultType.Failed;
      return this;
    }

    /**
     * Sets as absent purchase.
     *
     * @return the builder with the status of not found. This should not be null.
     */
    public ResendResult.Builder notFound() {
      this.resultType = ResultType.NotFound;
      return this;
    }

    /**
     * Sets order ID of the purchase.
     *
     * @param orderId the order id to set.
     * @return the builder with the order id. This should not be null.
     */
    public ResendResult.Builder orderId(@NonNull final String orderId) {
      this.orderId = orderId;
      return this;
    }

    /**
     * Sets product ID of the purchase.
     *
     * @param productId the product id to set.
     * @return the builder with the product id. This should not be null.
     */
    public ResendResult.Builder productId(@NonNull final String productId) {
      this.productId = productId;
      return this;
    }

    /**
     * Sets as resent purchase.
     *
     * @return the builder with the success status. This should not be null.
     */
    public ResendResult.Builder success() {
      this.resultType = ResultType.Success;
      return this;
    }
  }

  private ResultType resultType;
  private String productId;
  private String orderId;

  /**
   * Reached only through Builder.build(), so resultType is never null.
   */
  private ResendResult(@NonNull final ResultType resultType, @Nullable final String productId,
                       @Nullable final String orderId) {
    this.resultType = resultType;
    this.productId = productId;
    this.orderId = orderId;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    final ResendResult that = (ResendResult) o;

    if (resultType != that.resultType) {
      return false;
    }
    // Equality uses resultType and productId, matching hashCode.
    return productId != null ? productId.equals(that.productId) : that.productId == null;
  }

  /**
   * Gets order ID of the resend purchase.
   *
   * @return the order ID; set for Failed results.
   */
  @Nullable
  public String getOrderId() {
    return orderId;
  }

  /**
   * Gets product ID of the resend purchase.
   *
   * @return the product ID.
   */
  @Nullable
  public String getProductId() {
    return productId;
  }

  /**
   * Gets the result type.
   *
   * @return the result type. This should not be null.
   */
  @NonNull
  public ResultType getResultType() {
    return resultType;
  }

  @Override
  public int hashCode() {
    int result = resultType.hashCode();
    result = 31 * result + (productId != null ? productId.hashCode() : 0);
    return result;
  }
}
