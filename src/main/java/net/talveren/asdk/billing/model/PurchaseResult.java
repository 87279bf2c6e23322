package net.talveren.asdk.billing.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The purchase result.
 */
public class PurchaseResult {

  /**
   * Builds {@link PurchaseResult}.
   */
  public static class Builder {
    /**
     * Only these types pass build(); any other ResultType, or none set, makes build() throw.
     */
    private final ResultType[] allows = new ResultType[]{
        ResultType.Success, ResultType.Canceled, ResultType.PurchaseError,
        ResultType.AcknowledgeError, ResultType.CommitError, ResultType.ConsumeError, ResultType.Pending
    };
    private ResultType resultType;
    private String productId;
    private String commitResults;
    private Integer commitStatus;
    private Integer errorCode;

    /**
     * Build a {@link PurchaseResult}.
     *
     * @return the {@link PurchaseResult}.
     */
    public PurchaseResult build() {
      // A null resultType matches nothing here, so a builder with no type set is rejected.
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
      // Success needs productId and commitStatus, Pending needs productId, and Canceled needs
      // nothing. Every other allowed type counts as an error and needs errorCode.
      if (resultType == ResultType.Success) {
        if (productId == null || commitStatus == null) {
          throw new IllegalArgumentException("Success type requires productId and commitStatus!");
        }
      } else if (resultType == ResultType.Pending) {
        if (productId == null) {
          throw new IllegalArgumentException("Pending type requires productId!");
        }
      } else if (resultType != ResultType.Canceled && errorCode == null) {
        throw new IllegalArgumentException("Error type requires errorCode!");
      }
      // Unset numeric fields become 0, so a built result cannot tell "not set" from a real 0.
      return new PurchaseResult(resultType, productId,
          commitStatus == null ? 0 : commitStatus,
          commitResults,
          errorCode == null ? 0 : errorCode);
    }

    /**
     * Sets as canceled the resource purchase.
     *
     * @return this builder.
     */
    public PurchaseResult.Builder cancel() {
      this.resultType = ResultType.Canceled;
      return this;
    }

    /**
     * Sets commit results of the resource purchase.
     *
     * @param commitResults the results.
     * @return this builder.
     */
    public PurchaseResult.Builder commitResults(@Nullable final String commitResults) {
      this.commitResults = commitResults;
      return this;
    }

    /**
     * Sets commit status of the resource purchase.
     *
     * @param commitStatus the status.
     * @return this builder.
     */
    public PurchaseResult.Builder commitStatus(final int commitStatus) {
      this.commitStatus = commitStatus;
      return this;
    }

    /**
     * Sets as error the resource purchase.
     *
     * @param error the error.
     * @return this builder.
     */
    public PurchaseResult.Builder error(final ResultType error) {
      // Any ResultType is accepted here, and the check against the allowed list only happens in
      // build().
      this.resultType = error;
      return this;
    }

    /**
     * Sets error code of the resource purchase.
     *
     * @param code the error code.
     * @return this builder.
     */
    public PurchaseResult.Builder errorCode(final int code) {
      this.errorCode = code;
      return this;
    }

    /**
     * Sets as pending the resource purchase.
     *
     * @return this builder.
     */
    public PurchaseResult.Builder pending() {
      this.resultType = ResultType.Pending;
      return this;
    }

    /**
     * Sets product ID of the resource purchase.
     *
     * @param productId the product ID.
     * @return this builder.
     */
    public PurchaseResult.Builder productId(@NonNull final String productId) {
      this.productId = productId;
      return this;
    }

    /**
     * Sets as succeeded the resource purchase.
     *
     * @return this builder.
     */
    public PurchaseResult.Builder success() {
      this.resultType = ResultType.Success;
      return this;
    }
  }

  /**
   * These fields are set only by the constructor and have no setters, so a built result does not
   * change.
   */
  private ResultType resultType;
  private String productId;
  private String commitResults;
  private int commitStatus;
  private int errorCode;

  /**
   * Only Builder calls this, so resultType is never null here and hashCode can use it without a
   * check.
   */
  private PurchaseResult(@NonNull final ResultType resultType,
                         @Nullable final String productId,
                         final int commitStatus,
                         @Nullable final String commitResults,
                         final int errorCode) {
    this.resultType = resultType;
    this.productId = productId;
    this.commitStatus = commitStatus;
    this.commitResults = commitResults;
    this.errorCode = errorCode;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    final PurchaseResult that = (PurchaseResult) o;

    // This compares all five fields, the same ones hashCode combines, so equal results give equal
    // hashes.
    if (errorCode != that.errorCode) {
      return false;
    }
    if (commitStatus != that.commitStatus) {
      return false;
    }
    if (resultType != that.resultType) {
      return false;
    }
    if (productId != null ? !productId.equals(that.productId) : that.productId != null) {
      return false;
    }
    return commitResults != null ? commitResults.equals(that.commitResults) : that.commitResults == null;
  }

  /**
   * Gets commit results of the resource purchase.
   *
   * @return the results.
   */
  @Nullable
  public String getCommitResults() {
    return commitResults;
  }

  /**
   * Gets commit status of the resource purchase.
   *
   * @return the status.
   */
  public int getCommitStatus() {
    return commitStatus;
  }

  /**
   * Gets the error code.
   *
   * @return the error code.
   */
  public int getErrorCode() {
    return errorCode;
  }

  /**
   * Gets product ID of the resource purchase.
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
  public @NonNull
  ResultType getResultType() {
    return resultType;
  }

  @Override
  public int hashCode() {
    // resultType is never null because build() rejects a missing type.
    int result = resultType.hashCode();
    result = 31 * result + errorCode;
    result = 31 * result + (productId != null ? productId.hashCode() : 0);
    result = 31 * result + commitStatus;
    result = 31 * result + (commitResults != null ? commitResults.hashCode() : 0);
    return result;
  }
}
