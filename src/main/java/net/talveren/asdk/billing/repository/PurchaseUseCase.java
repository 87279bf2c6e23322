/*
 * Drives in-app purchases through the Play Billing client: it connects, caches product details,
 * launches a purchase flow, and on the update callback acknowledges, stores, commits to a server
 * through the repository, and consumes each purchase, reporting a PurchaseResult to a listener. A
 * separate resend path queries owned in-app purchases, stores and syncs them locally, acknowledges
 * them one after another, and then re-commits them and any locally uncompleted payments through
 * UncommittedOrderResender. Several calls share state: billingClient, the enabled flag set by the
 * connection callback, the listener remembered by purchase(), and inPurchaseFlow, which tells
 * consume whether to dispatch the deposit event. start must finish connecting before purchase or
 * resendReceipts will act, and finish releases the repository and the client.
 */
package net.talveren.asdk.billing.repository;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.talveren.asdk.billing.api.Commit;
import net.talveren.asdk.billing.api.ProductList;
import net.talveren.asdk.billing.model.BillingError;
import net.talveren.asdk.billing.model.PurchaseResult;
import net.talveren.asdk.billing.model.PurchaseStatus;
import net.talveren.asdk.billing.model.ResendResult;
import net.talveren.asdk.billing.model.ResultType;
import net.talveren.asdk.billing.util.Base64Util;
import net.talveren.asdk.billing.util.BillingChecker;
import net.talveren.asdk.billing.util.CallerInfo;
import net.talveren.asdk.core.Logger;
import net.talveren.asdk.core.DependencyInjector;
import net.talveren.asdk.core.TaskEventDispatcher;

/**
 * The purchase use case of this plugin.
 * {@link #start(Context, BillingSetupListener)}
 * - SetUp the billing client and the product list to make it possible to purchase.
 * {@link #purchase(Activity, String, PurchaseResultListener)}
 * - Purchase a product with a given product id.
 * {@link #resendReceipts(ResendResultListener)}
 * - Resend unconsumed receipt.
 */
public class PurchaseUseCase implements PurchasesUpdatedListener, ProductList.UpdateListener {
    private static String TAG = "PurchaseUseCase";

    public static boolean useStaticResponse = false;
    public static String PRODUCT_ID_STATIC_TEST = "android.test.purchased";
    static boolean debugNotCommit;
    static boolean debugNotConsume;
    static boolean debugNotStored;

    private PurchaseRepository repository;
    /**
     * Set true only by a successful setup callback, and set false by a setup failure, a disconnect
     * or finish; the public entry points check it together with billingClient != null.
     */
    private boolean enabled = false;
    private BillingClient billingClient = null;
    /**
     * Remembered by purchase() because onPurchasesUpdated carries no listener of its own; finish
     * clears it, and every use in that callback is null-checked, so updates arriving without a
     * listener are dropped.
     */
    private PurchaseResultListener purchaseResultListener = null;
    /**
     * True after purchase() and false after resendReceipts(); consume reads it to decide whether a
     * successful consume dispatches the deposit-completed event.
     */
    @VisibleForTesting
    boolean inPurchaseFlow;

    /**
     * onCompleted follows a successful setup, while onFailed follows a failed setup or a later
     * disconnect, so one start can produce onCompleted and then onFailed.
     */
    public interface BillingSetupListener {
        void onCompleted();

        void onFailed();
    }

    public interface PurchaseResultListener {
        void onFinished(@NonNull PurchaseResult result);
    }

    /**
     * Within one resend, onNeedResend can be called up to twice (once for queried purchases, once
     * for local uncompleted payments) before a single onFinished.
     */
    public interface ResendResultListener {
        void onNeedResend();

        void onFinished(@NonNull ResendResult result);
    }

    /**
     * Builds flow params for one product, tagged with the Base64-encoded user id and app id as
     * account and profile ids; true means only that the flow was launched, because the purchase
     * outcome arrives later in onPurchasesUpdated.
     */
    private boolean launchPurchaseFlow(@NonNull final Activity activity, @NonNull final ProductDetails productDetails) {
        String accountId = Base64Util.encodeString(CallerInfo.getUserId());
        String profileId = Base64Util.encodeString(CallerInfo.getAppId());

        BillingFlowParams.ProductDetailsParams billingFlowProductDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)
                .build();
        BillingFlowParams billingFlowParams = BillingFlowParams
                .newBuilder()
                .setProductDetailsParamsList(Arrays.asList(billingFlowProductDetailsParams))
                .setObfuscatedAccountId(accountId)
                .setObfuscatedProfileId(profileId)
                .build();

        final BillingResult launchBillingFlowResult = billingClient.launchBillingFlow(activity, billingFlowParams);
        // 0 is the Billing library's OK response code.
        if (launchBillingFlowResult.getResponseCode() == 0) {
            Logger.debug(TAG, "launchBillingFlow was success!");
            return true;
        }

        Logger.error(TAG, "launchBillingFlow was FAILED! code=[" + launchBillingFlowResult.getResponseCode() + "]");
        Logger.error(TAG, "debugMessage=" + launchBillingFlowResult.getDebugMessage());
        return false;
    }

    /**
     * @param tmpProductId is the id of the product to purchase.
     * @param listener     receives the result of the purchase.
     * @return false if the billing client is not ready or the purchase flow could not be launched.
     */
    public boolean purchase(@NonNull final Activity activity, @NonNull final String tmpProductId, @NonNull final PurchaseResultListener listener) {
        // Returning here, before the listener and flag are set, leaves the state of any earlier
        // purchase untouched.
        if (billingClient == null || !isEnabled()) {
            return false;
        }

        // Stored before launching because the outcome is delivered through onPurchasesUpdated,
        // which reads this field.
        this.purchaseResultListener = listener;
        inPurchaseFlow = true;

        // Served from the repository's memory cache, which queryProductDetailsAsync fills.
        ProductDetails productDetails = repository.getProductDetails(tmpProductId);
        // On a cache miss this one product is queried as "inapp"; the wrapper caches the returned
        // details before calling back, so the callback can re-read the cache and launch from
        // there.
        if (productDetails == null) {
            QueryProductDetailsParams.Product productList = QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(tmpProductId)
                    .setProductType("inapp")
                    .build();
            queryProductDetailsAsync(Arrays.asList(productList), new ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<ProductDetails> productDetailsList) {
                    if (billingResult.getResponseCode() == 0) {
                        ProductDetails productDetails = repository.getProductDetails(tmpProductId);
                        if (productDetails != null) {
                            launchPurchaseFlow(activity, productDetails);
                            return;
                        }
                        // The query succeeded but did not return this product, so nothing is
                        // cached for it.
                        listener.onFinished(new PurchaseResult.Builder()
                                .error(ResultType.PurchaseError)
                                .errorCode(BillingError.BILLING_ERROR_NO_PRODUCT_DETAILS) // product not found
                                .build());
                        return;
                    }

                    // On a failed query the Billing response code is passed through as the error
                    // code.
                    Logger.error(TAG, "queryProductDetailsAsync Failed: " + billingResult.getDebugMessage());
                    listener.onFinished(new PurchaseResult.Builder()
                            .error(ResultType.PurchaseError)
                            .errorCode(billingResult.getResponseCode())
                            .build());
                }
            });
            // Returns true, but the purchase may NOT be really started.
            return true;
        }

        // On a cache hit the launch happens synchronously and its result is returned directly.
        return launchPurchaseFlow(activity, productDetails);
    }

    /**
     * onComplete receives the accumulated list, while onFailed receives the first purchase whose
     * acknowledge call failed; no later purchase is examined after that.
     */
    interface AcknowledgeAllListener {
        void onComplete(@Nullable List<Purchase> list);

        void onFailed(@NonNull final Purchase purchase);
    }

    /**
     * Drains purchaseList from the front one purchase at a time, recursing from inside the
     * acknowledge callback so calls run strictly in sequence; both lists must be mutable. Example:
     * [A acknowledged, B purchased, C pending] adds A at once, acknowledges B, adds it on OK, adds
     * C, then calls onComplete([A, B, C]); if B fails, onFailed(B) is called and C stays in
     * purchaseList.
     */
    @VisibleForTesting
    void acknowledgeAll(@NonNull final List<Purchase> purchaseList,
                        @NonNull final List<Purchase> completeList,
                        @NonNull final AcknowledgeAllListener resultListener) {
        // Empty input completes at once with completeList as it stands.
        if (purchaseList.size() == 0) {
            resultListener.onComplete(completeList);
            return;
        }

        final Purchase purchase = purchaseList.remove(0);
        // A purchase that already has a developer payload, is already acknowledged, or is pending
        // (state 2) skips the acknowledge call but still counts as complete. Only purchased,
        // unacknowledged ones go through acknowledgePurchase.
        if (purchase.getDeveloperPayload().length() > 0 || purchase.isAcknowledged() || purchase.getPurchaseState() == 2) {
            completeList.add(purchase);
            acknowledgeAll(purchaseList, completeList, resultListener);
        } else {
            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            // The next purchase is processed only from this callback, after this acknowledge has
            // answered.
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                    if (billingResult.getResponseCode() == 0) {
                        Logger.debug(TAG, "Acknowledge successful. : " + BillingChecker.getProductId(purchase));
                        completeList.add(purchase);
                        acknowledgeAll(purchaseList, completeList, resultListener);
                    } else {
                        Logger.error(TAG, "Acknowledge failed("
                                + BillingChecker.getProductId(purchase) + ") : "
                                + billingResult.getDebugMessage());
                        resultListener.onFailed(purchase);
                    }
                }
            });
        }
    }

    /**
     * Used for purchases in state 1 from onPurchasesUpdated: on OK it continues into
     * handlePurchase with the given listener, and on failure it reports AcknowledgeError through
     * the purchaseResultListener field.
     */
    @VisibleForTesting
    void acknowledgePurchase(@NonNull final Purchase purchase,
                             @NonNull final PurchaseResultListener resultListener) {
        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == 0) {
                    Logger.debug(TAG, "Acknowledge successful.");
                    handlePurchase(purchase, resultListener);
                } else {
                    Logger.error(TAG, "Acknowledge failed: " + billingResult.getDebugMessage());
                    if (purchaseResultListener != null) {
                        purchaseResultListener.onFinished(new PurchaseResult.Builder()
                                .error(ResultType.AcknowledgeError)
                                .errorCode(billingResult.getResponseCode())
                                .build());
                    }
                }
            }
        });
    }

    /**
     * Sync all locally stored PENDING orders with the given purchase list.
     * - PENDING orders that are PURCHASED in the list are changed status to PURCHASED.
     * - PENDING orders that are missing from the list are changed status to PENDING_CANCELED.
     *
     * @param completedList is the list to compare the pending orders with.
     */
    @VisibleForTesting
    void syncPendingReceipts(@NonNull final List<Purchase> completedList) {
        // Example: stored PENDING orders X and Y; the list holds X in state 1 and no Y, so X
        // becomes PURCHASED, Y becomes PENDING_CANCELED and the transaction lock is deleted. A
        // match still in state 2 hits neither branch and stays PENDING.
        List<Purchase> pendingList = repository.getPurchasesWithStatus(PurchaseStatus.PENDING);
        for (Purchase pending : pendingList) {
            Purchase foundPurchase = findOrderId(completedList, pending.getOrderId());
            if (foundPurchase != null && foundPurchase.getPurchaseState() == 1) {
                // the pending order has been purchased
                repository.updateOrderStatus(pending.getOrderId(), PurchaseStatus.PURCHASED);
            } else if (foundPurchase == null) {
                repository.updateOrderStatus(pending.getOrderId(), PurchaseStatus.PENDING_CANCELED);
                // Unlock the transaction
                repository.deleteTransactionLock(null);
            }
        }
    }

    @Nullable
    private Purchase findOrderId(@NonNull final List<Purchase> purchases, @NonNull final String orderId) {
        for (Purchase purchase : purchases) {
            if (purchase.getOrderId().equals(orderId)) {
                return purchase;
            }
        }

        return null;
    }

    /**
     * State 1 is always stored, then committed. State 2 is committed only when
     * storeOrderInformationIfNeed returns true; otherwise it ends with PENDING_EXISTS. Any other
     * state is committed without storing.
     */
    private void handlePurchase(@NonNull final Purchase purchase, @NonNull final PurchaseResultListener listener) {
        Logger.debug(TAG, "handlePurchase for: " + purchase.getOrderId());

        if (purchase.getPurchaseState() == 1) {
            repository.storeOrderInformation(purchase);
        } else if (purchase.getPurchaseState() == 2 && !repository.storeOrderInformationIfNeed(purchase)) {
            Logger.debug(TAG, "Pending receipt was stored already. Skip handling!!");
            listener.onFinished(new PurchaseResult.Builder()
                    .error(ResultType.PurchaseError)
                    .errorCode(BillingError.BILLING_ERROR_PENDING_EXISTS) // pending receipt is handled already
                    .build());

            return;
        }

        commit(purchase, listener);
    }

    /**
     * Package-private so UncommittedOrderResender can reuse it. A commit failure always maps to
     * BILLING_ERROR_COMMITS, whatever HTTP code and body the server returned.
     */
    void commit(@NonNull final Purchase purchase, @NonNull final PurchaseResultListener resultListener) {
        Logger.debug(TAG, "Commit purchase : " + purchase.getOrderId());

        repository.commitReceipt(purchase, new Commit.CommitListener() {
            @Override
            public void onSuccess(int commitStatus, String commitResults) {
                // Pending purchases stop after the commit with a Pending result, so the resender
                // counts them as resent but not as succeeded.
                if (purchase.getPurchaseState() == 2) {
                    // PENDING orders are not consumed here.
                    resultListener.onFinished(new PurchaseResult.Builder()
                            .pending()
                            .productId(BillingChecker.getProductId(purchase))
                            .build());
                    return;
                }

                // The server's commitStatus and commitResults are carried through consume into the
                // success result.
                consume(purchase, commitStatus, commitResults, resultListener);
            }

            @Override
            public void onFailure(int responseCode, Map<String, List<String>> headers, String responseBody) {
                Logger.debug(TAG, "response code: " + responseCode + ", body: " + responseBody);
                resultListener.onFinished(new PurchaseResult.Builder()
                        .error(ResultType.CommitError)
                        .errorCode(BillingError.BILLING_ERROR_COMMITS) // commit failed
                        .build());
            }
        });
    }

    /**
     * Consuming the token lets the one-time product be bought again. The local consumed status is
     * written only on an OK response; on any other response a ConsumeError with the Billing
     * response code is reported and the local status is left as it was.
     */
    @VisibleForTesting
    void consume(@NonNull final Purchase purchase,
                 final int commitStatus,
                 @Nullable final String commitResults,
                 @NonNull final PurchaseResultListener resultListener) {
        Logger.debug(TAG, "Consume purchase : " + purchase.getOrderId());

        ConsumeParams consumePurchaseParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        billingClient.consumeAsync(consumePurchaseParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken) {
                if (billingResult.getResponseCode() == 0) {
                    // Update the purchase status as consumed
                    repository.updatePurchaseStatusConsumed(purchase, commitStatus);
                    // Example: commitStatus 3 dispatches no event in the purchase flow but does
                    // dispatch one in the resend flow, while commitStatus 0 dispatches in both.
                    if (!inPurchaseFlow || commitStatus == 0) {
                        // The resend flow always sends the task event.
                        // The purchase flow sends it only if the commit status is 0.
                        sendDepositCompletedEvent(BillingChecker.getProductId(purchase));
                    }

                    resultListener.onFinished(new PurchaseResult.Builder()
                            .success()
                            .productId(BillingChecker.getProductId(purchase))
                            .commitStatus(commitStatus)
                            .commitResults(commitResults)
                            .build());
                } else {
                    // Unable to consume purchase for some reason
                    resultListener.onFinished(new PurchaseResult.Builder()
                            .error(ResultType.ConsumeError)
                            .errorCode(billingResult.getResponseCode())
                            .build());
                }
            }
        });
    }

    @VisibleForTesting
    void sendDepositCompletedEvent(final String productId) {
        Logger.debug(TAG, "send the task event for the deposit completed. (productId : " + productId + ")");
        // Build the TaskEvent for the deposit completed.
        ProductDetails productDetails = repository.getProductDetails(productId);
        String price = "Unknown";

        Map<String, Object> taskEventDetails = new HashMap<>();
        if (productDetails != null) {
            taskEventDetails.put("productId", productDetails.getProductId());
            // The formatted price comes from the one-time offer, matching the "inapp" type used
            // for queries here.
            price=productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
        } else {
            taskEventDetails.put("productId", productId);
        }

        taskEventDetails.put("price", price);

        TaskEventDispatcher dispatcher = DependencyInjector.get(TaskEventDispatcher.class);
        if (dispatcher != null) {
            dispatcher.dispatchEvent(
                    0,
                    13,
                    null,
                    taskEventDetails);
        }
    }

    /**
     * If the client is missing or disabled, either when the call is made or when the response
     * arrives (for example after finish), the listener is never called. Every returned detail is
     * cached under its product id before the listener runs, which purchase() relies on.
     */
    @VisibleForTesting
    void queryProductDetailsAsync(final List<QueryProductDetailsParams.Product> productList,
                                  @NonNull final ProductDetailsResponseListener listener) {
        if (billingClient == null || !isEnabled()) {
            return;
        }

        Logger.debug(TAG, "queryProductDetailsAsync");
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<ProductDetails> productDetailsList) {
                if (billingClient == null || !isEnabled()) {
                    return;
                }

                if (productDetailsList != null) {
                    for (ProductDetails productDetails : productDetailsList) {
                        // cache all product details in the memory cache
                        repository.putProductDetails(productDetails.getProductId(), productDetails);
                    }
                }

                // Process the result.
                listener.onProductDetailsResponse(billingResult, productDetailsList);
            }
        });
    }

    /**
     * First commit phase of a resend: it re-commits the purchases that acknowledgeAll completed.
     * Whether any commit succeeded is passed to the second phase as resentUnconsumed, and a failed
     * commit ends the resend with a fail result for that purchase.
     */
    @VisibleForTesting
    void resendStoreUnconsumedReceipts(@NonNull final List<Purchase> completedUnacknowledgedList,
                                       @NonNull final ResendResultListener resendListener) {
        Logger.debug(TAG, "Next step to ResendReceipts");
        UncommittedOrderResender resender = new UncommittedOrderResender();
        resender.execute(this, completedUnacknowledgedList, new UncommittedOrderResender.ResendListener() {
            @Override
            public void onNotFound() {
                resendLocalUncompletedPurchaseData(false, resendListener);
            }

            @Override
            public void onCompleted() {
                resendLocalUncompletedPurchaseData(true, resendListener);
            }

            @Override
            public void onFailed(@NonNull Purchase purchase) {
                resendListener.onFinished(new ResendResult.Builder()
                        .fail()
                        .productId(BillingChecker.getProductId(purchase))
                        .orderId(purchase.getOrderId())
                        .build());
            }
        });
    }

    /**
     * Second commit phase: it commits the repository's locally uncompleted payments. The final
     * result is success if either phase committed a purchase successfully, notFound only if
     * neither did, and fail on the first failed commit. Example: phase one succeeded once and the
     * local list is empty, so the resender calls onNotFound and success is reported.
     */
    private void resendLocalUncompletedPurchaseData(final boolean resentUnconsumed,
                                                    @NonNull final ResendResultListener resendListener) {
        List<Purchase> localPaymentList = repository.getUncompletedLocalPaymentPurchase();
        if (localPaymentList.size() > 0) {
            resendListener.onNeedResend();
        }

        UncommittedOrderResender resender = new UncommittedOrderResender();
        resender.execute(this, localPaymentList, new UncommittedOrderResender.ResendListener() {
            @Override
            public void onCompleted() {
                resendListener.onFinished(new ResendResult.Builder()
                        .success()
                        .build());
            }

            @Override
            public void onNotFound() {
                if (resentUnconsumed) {
                    resendListener.onFinished(new ResendResult.Builder()
                            .success()
                            .build());
                    return;
                }
                resendListener.onFinished(new ResendResult.Builder()
                        .notFound()
                        .build());
            }

            @Override
            public void onFailed(@NonNull Purchase purchase) {
                resendListener.onFinished(new ResendResult.Builder()
                        .fail()
                        .productId(BillingChecker.getProductId(purchase))
                        .orderId(purchase.getOrderId())
                        .build());
            }
        });

    }

    /**
     * Resends purchased and unconsumed receipts.
     * Receipts are resent to server.
     *
     * @return false if the billing client is not ready.
     */
    public boolean resendReceipts(@NonNull final ResendResultListener resendListener) {
        if (billingClient == null || !isEnabled()) {
            return false;
        }

        inPurchaseFlow = false;

        billingClient.queryPurchasesAsync(QueryPurchasesParams
                .newBuilder()
                .setProductType("inapp")
                .build(), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases) {
                List<Purchase> completedPurchaseList = new ArrayList<>();
                // A failed query is logged and processing continues with an empty list, so the
                // repository and the later phases still run.
                if (billingResult.getResponseCode() == 0) {
                    Logger.debug(TAG, "queryPurchases result is succeeded.");
                    for (Purchase purchase : purchases) {
                        // Skip purchases whose state is unspecified.
                        if (purchase.getPurchaseState() != 0) {
                            completedPurchaseList.add(purchase);
                        }
                    }
                } else {
                    Logger.error(TAG, "queryPurchases result is:" + billingResult.getResponseCode());
                    Logger.error(TAG, billingResult.getDebugMessage());
                }

                // The repository derives the list to handle from the queried purchases, and the
                // rest of the chain works only on that list.
                List<Purchase> filteredLocalPurchaseList =
                        repository.getLocalPaymentPurchaseList(completedPurchaseList);
                if (filteredLocalPurchaseList.size() > 0) {
                    resendListener.onNeedResend();
                }

                for (Purchase purchase : filteredLocalPurchaseList) {
                    // The return value of storeOrderInformationIfNeed is ignored here, unlike in
                    // handlePurchase.
                    if (purchase.getPurchaseState() != 1 && purchase.getPurchaseState() != 2) {
                        continue;
                    }

                    // Store only PENDING or PURCHASED purchases.
                    repository.storeOrderInformationIfNeed(purchase);
                }

                // Must run before acknowledgeAll, which empties filteredLocalPurchaseList through
                // remove(0).
                syncPendingReceipts(filteredLocalPurchaseList);

                List<Purchase> completeList = new ArrayList<>();
                // completeList is the same object passed back as list, so the closure can use it
                // directly.
                acknowledgeAll(filteredLocalPurchaseList, completeList, new AcknowledgeAllListener() {
                    @Override
                    public void onComplete(@Nullable List<Purchase> list) {
                        resendStoreUnconsumedReceipts(completeList, resendListener);
                    }

                    @Override
                    public void onFailed(@NonNull Purchase purchase) {
                        resendListener.onFinished(new ResendResult.Builder()
                                .fail()
                                .productId(BillingChecker.getProductId(purchase))
                                .orderId(purchase.getOrderId())
                                .build());
                    }
                });
            }
        });

        return true;
    }

    /**
     * Returns early if already connected. When only disabled (for example after a disconnect) it
     * reuses the existing client and reconnects. Registering this object as the update listener
     * routes purchase outcomes to onPurchasesUpdated, and pending purchases must be enabled for
     * state 2 to arrive.
     */
    public void start(@NonNull final Context context, @NonNull final BillingSetupListener listener) {
        if (billingClient != null && isEnabled()) {
            Logger.debug(TAG, "PurchaseUseCase is initialized already.");
            return;
        }

        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(context)
                    .setListener(this)
                    .enablePendingPurchases()
                    .build();
        }
        // The connection result arrives asynchronously, so enabled stays false until then.
        connectToPlayBillingService(listener);
        // Fetching the product list starts alongside the connection; if onUpdate fires before
        // setup is enabled, its detail query returns without calling back.
        repository.getProductListStart(this);
    }

    private void connectToPlayBillingService(@NonNull final BillingSetupListener listener) {
        // A disconnect after a successful setup clears enabled and calls onFailed; nothing here
        // reconnects, so start must be called again.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == 0) {
                    Logger.debug(TAG, "Setup successful.");
                    enabled = true;
                    listener.onCompleted();
                    return;
                }

                Logger.error(TAG, "Problem setting up in-app billing:" + billingResult.getDebugMessage());
                enabled = false;
                listener.onFailed();
            }

            @Override
            public void onBillingServiceDisconnected() {
                Logger.error(TAG, "[onBillingServiceDisconnected]");
                enabled = false;
                listener.onFailed();
            }
        });
    }

    @VisibleForTesting(otherwise = VisibleForTesting.NONE)
    public void setPurchaseResultListener(@NonNull PurchaseResultListener listener) {
        purchaseResultListener = listener;
    }

    @VisibleForTesting(otherwise = VisibleForTesting.NONE)
    public void setClient(@NonNull BillingClient billingClient) {
        this.billingClient = billingClient;
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
        if (billingResult.getResponseCode() == 0) {
            // An OK response with a null list produces no result.
            if (list == null) {
                return;
            }

            for (Purchase purchase : list) {
                switch (purchase.getPurchaseState()) {
                    case 1:
                        if (purchaseResultListener != null) {
                            acknowledgePurchase(purchase, purchaseResultListener);
                        }
                        break;
                    case 2:
                        if (purchaseResultListener != null) {
                            handlePurchase(purchase, purchaseResultListener);
                        }
                        break;
                    default:
                        Logger.debug(TAG, "Purchase status is UNSPECIFIED");
                        if (purchaseResultListener != null) {
                            purchaseResultListener.onFinished(new PurchaseResult.Builder()
                                    .error(ResultType.PurchaseError)
                                    .errorCode(BillingError.BILLING_ERROR_STORE_ERROR) // unspecified purchase state
                                    .build());
                        }
                        break;
                }
            }
        } else if (billingResult.getResponseCode() == 1) {
            // Handle an error caused by a user cancelling the purchase flow.
            Logger.debug(TAG, "Purchase was canceled by user. Unlock the transaction");
            // Code 1 is the Billing library's USER_CANCELED. The result waits for the lock
            // deletion: cancel on success, or a TRANSACTION_LOCK error on failure.
            repository.deleteTransactionLock(new PurchaseRepository.TransactionRockListener() {
                @Override
                public void onFailure() {
                    if (purchaseResultListener != null) {
                        purchaseResultListener.onFinished(new PurchaseResult.Builder()
                                .error(ResultType.PurchaseError)
                                .errorCode(BillingError.BILLING_ERROR_TRANSACTION_LOCK) // failed to unlock the transaction
                                .build());
                    }
                }

                @Override
                public void onSuccess() {
                    if (purchaseResultListener != null) {
                        purchaseResultListener.onFinished(new PurchaseResult.Builder()
                                .cancel()
                                .build());
                    }
                }
            });
        } else if (billingResult.getResponseCode() == 7) {
            if (purchaseResultListener != null) {
                purchaseResultListener.onFinished(new PurchaseResult.Builder()
                        .error(ResultType.PurchaseError)
                        .errorCode(BillingError.BILLING_ERROR_OWNED)
                        .build());
            }
        } else {
            // Handle any other error codes.
            Logger.error(TAG, "Purchase failed: " + billingResult.getDebugMessage());
            if (purchaseResultListener != null) {
                // Any other response code is passed through unchanged as the error code.
                purchaseResultListener.onFinished(new PurchaseResult.Builder()
                        .error(ResultType.PurchaseError)
                        .errorCode(billingResult.getResponseCode())
                        .build());
            }
        }
    }

    @Override
    public void onUpdate() {
        // The product list has updated. Let's query it.
        queryProductDetailsAsync(ProductList.getProductList(), new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(@NonNull BillingResult billingResult,
                                                 @Nullable List<ProductDetails> list) {
                Logger.debug(TAG, "queryProductDetailsAsync done.");
                ProductList.removeListener(PurchaseUseCase.this);
            }
        });
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * The repository is closed and dropped, and the listener is cleared, so callbacks still in
     * flight report nothing; the connection is then ended and the client released.
     */
    public void finish() {
        if (repository != null) {
            repository.close();
        }
        repository = null;
        enabled = false;
        purchaseResultListener = null;
        if (billingClient != null) {
            billingClient.endConnection();
        }
        billingClient = null;
    }

    /**
     * The repository provides all product caching, order storage, transaction locks and server
     * commits used here.
     */
    public PurchaseUseCase(@NonNull final PurchaseRepository repository) {
        this.repository = repository;
    }
}
