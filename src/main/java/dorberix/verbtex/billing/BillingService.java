/*
 * Connects to Google Play Billing, loads the details of one one-time product and one subscription,
 * and turns the user's purchases into a pro flag in the default shared preferences. init must be
 * called first: it builds the client and starts the connection. On a successful setup, both
 * product queries run in parallel; when both finish, the product list and the static price strings
 * are filled and queryPurchases runs. Successful purchase-flow results and queried purchases both
 * go through finishPurchase, which sets or removes the flag, acknowledges new purchases and sets
 * isInitialized. Every flag change sends a local "purchase_state_changed" broadcast, and
 * startPurchase only works once the product list holds the requested id.
 */
package dorberix.verbtex.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;

import dorberix.verbtex.VelaraApplication;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;

public class BillingService {
    private static final ILogger logger = LogManager.getLogger();
    /**
     * Filled in onBillingSetupFinished and searched by startPurchase, which run on different
     * callbacks; Vector synchronizes each individual call.
     */
    private final List<ProductDetails> productDetails = new Vector<>();
    private final Handler retryHandler = new Handler(Looper.getMainLooper());
    /**
     * Both price strings stay null until the product details load, and are only set when a
     * matching product with offer details is found.
     */
    public static String priceOneTime = null;
    public static String priceMonthly = null;
    private BillingClient billingClient;
    /**
     * Becomes true after the first finishPurchase run, whether that run upgraded or downgraded.
     */
    public boolean isInitialized = false;
    /**
     * Receives the outcome of launchBillingFlow. OK with a list goes through finishPurchase;
     * ITEM_ALREADY_OWNED sets the flag directly without acknowledging anything; cancel and other
     * codes leave the flag unchanged. Because finishPurchase sees only the purchases passed here,
     * a list holding only a pending purchase ends in downgrade.
     */
    private final PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {
        try {
            logger.info("[onPurchasesUpdated] Result: " + billingResult.getResponseCode() + ".");

            if (billingResult.getResponseCode() == BillingResponseCode.OK && purchases != null) {
                finishPurchase(purchases);

            } else if (billingResult.getResponseCode() == BillingResponseCode.ITEM_ALREADY_OWNED) {
                logger.info("[onPurchasesUpdated] Already owned.");
                upgrade();

            } else if (billingResult.getResponseCode() == BillingResponseCode.USER_CANCELED) {
                logger.warn("[onPurchasesUpdated] User canceled.");
            } else {
                logger.error("[onPurchasesUpdated] Purchase failed.");
            }
        } catch (Exception e) {
            logger.error(e, "[purchasesUpdatedListener] Could not update.");
        }
    };
    /**
     * Only logs the response code, so a failed acknowledgement is not retried here; the next
     * finishPurchase pass will see isAcknowledged false and try again.
     */
    private final AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = billingResult -> logger.debug("[onAcknowledgePurchaseResponse] Acknowledged: " + billingResult.getResponseCode() + ".");

    /**
     * The intent carries no extras, so receivers must re-read "prefIsVerbtexPro" to learn the new
     * state; the application context lets this run from billing callbacks without an activity.
     */
    public static void notifyCaller() {
        Intent intent = new Intent("purchase_state_changed");
        LocalBroadcastManager.getInstance(VelaraApplication.getAppContext()).sendBroadcast(intent);
    }

    public void init(Context context) {
        try {
            logger.info("[init]");

            // Pending one-time purchases are enabled, so finishPurchase can receive PENDING
            // purchases; automatic reconnection lets the client restore the service connection
            // without this class reconnecting itself.
            billingClient = BillingClient.newBuilder(context)
                    .setListener(purchasesUpdatedListener)
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                    .enableAutoServiceReconnection()
                    .build();

            startConnection();

        } catch (Exception e) {
            logger.error(e, "[init] Could not init.");
        }
    }

    public void startPurchase(String productId, Activity activity) {
        try {
            logger.info("[startPurchase]");

            var flowProduct = (ProductDetails) null;

            // Linear search by id; the first match wins, so if setup has added the same product
            // more than once, the earliest entry is used.
            for (var product : productDetails) {
                if (product.getProductId().equals(productId)) {
                    flowProduct = product;
                    break;
                }
            }

            // flowProduct is null when the details have not loaded yet, the query returned no
            // match, or the id is unknown.
            if (activity == null || flowProduct == null) {
                logger.error("[startPurchase] Missing activity or product.");
                return;
            }

            BillingFlowParams.ProductDetailsParams productDetailsParams;

            // One-time products need no offer token. Subscriptions take the first offer's token,
            // or an empty string when the product lists no offers.
            if (flowProduct.getProductType().equals(BillingClient.ProductType.INAPP)) {
                productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(flowProduct)
                        .build();
            } else {
                var offerToken = flowProduct.getSubscriptionOfferDetails() != null && !flowProduct.getSubscriptionOfferDetails().isEmpty()
                        ? flowProduct.getSubscriptionOfferDetails().get(0).getOfferToken()
                        : "";
                productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(flowProduct)
                        .setOfferToken(offerToken)
                        .build();
            }

            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
            productDetailsParamsList.add(productDetailsParams);

            var flowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(Collections.unmodifiableList(productDetailsParamsList)).build();
            // The returned result only says whether the flow launched; the actual purchase outcome
            // arrives later in purchasesUpdatedListener.
            var billingResult = billingClient.launchBillingFlow(activity, flowParams);

            logger.info("[startPurchase] Result: " + billingResult.getResponseCode() + ".");

        } catch (Exception e) {
            logger.error(e, "[startPurchase] Could not start purchase: " + e.getMessage() + ".");
        }
    }

    private void startConnection() {
        logger.info("[startConnection]");

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                logger.info("[startConnection] Finished: " + billingResult.getResponseCode() + ".");

                // On any other code, nothing is loaded and queryPurchases is not called, so the
                // pro flag keeps its previous value.
                if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                    var oneTimePurchaseDetails = queryProductDetailsAsync("dorberix.verbtex.upgrade", BillingClient.ProductType.INAPP);
                    var subscriptionDetails = queryProductDetailsAsync("dorberix.verbtex.monthly", BillingClient.ProductType.SUBS);

                    // The non-async thenRun runs on whichever thread completes the last future, so
                    // both get() calls below return at once without blocking.
                    CompletableFuture.allOf(oneTimePurchaseDetails, subscriptionDetails).thenRun(() -> {
                        try {
                            var productsInApp = oneTimePurchaseDetails.get();
                            var productsSubscription = subscriptionDetails.get();
                            if (productsInApp != null) {
                                productDetails.addAll(productsInApp);
                            }
                            if (productsSubscription != null) {
                                productDetails.addAll(productsSubscription);
                            }

                            // Each price is taken from the product with the matching type and id.
                            // priceMonthly is the formatted price of the first pricing phase of
                            // the first subscription offer.
                            for (var product : productDetails) {
                                if (product.getProductType().equals(BillingClient.ProductType.INAPP) &&
                                        product.getProductId().equals("dorberix.verbtex.upgrade") &&
                                        product.getOneTimePurchaseOfferDetails() != null) {
                                    priceOneTime = product.getOneTimePurchaseOfferDetails().getFormattedPrice();
                                }
                                if (product.getProductType().equals(BillingClient.ProductType.SUBS) &&
                                        product.getProductId().equals("dorberix.verbtex.monthly") &&
                                        product.getSubscriptionOfferDetails() != null &&
                                        !product.getSubscriptionOfferDetails().isEmpty() &&
                                        !product.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().isEmpty()) {
                                    priceMonthly = product.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
                                }
                            }

                        } catch (Exception e) {
                            logger.error("[onBillingSetupFinished] Could not load products: " + e.getMessage() + ".");
                        } finally {
                            // Runs even if product loading threw, so the stored purchase state is
                            // still refreshed.
                            queryPurchases();
                        }
                    });
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only logged; reconnecting is left to the client's automatic reconnection.
                logger.info("[startConnection] Disconnected.");
            }
        });
    }

    /**
     * The future always completes normally, holding only the details whose id equals productId, or
     * an empty list when the response code is not OK.
     */
    public CompletableFuture<List<ProductDetails>> queryProductDetailsAsync(String productId, String productType) {
        var future = new CompletableFuture<List<ProductDetails>>();

        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        products.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(productType)
                .build());

        var queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.unmodifiableList(products))
                .build();

        billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, productDetailsResult) -> {
            logger.info("[onProductDetailsResponse] Result: " + billingResult.getResponseCode() + ".");

            List<ProductDetails> productDetailsList = new ArrayList<>();

            if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                var list = productDetailsResult.getProductDetailsList();
                for (var product : list) {
                    logger.info("[onProductDetailsResponse] Product: " + product.getName() + "/" + product.getProductId() + ".");
                    if (product.getProductId().equals(productId)) {
                        productDetailsList.add(product);
                    }
                }
            }
            future.complete(productDetailsList);
        });
        return future;
    }

    /**
     * Both product types are queried in parallel and merged into one list before finishPurchase
     * runs. With no purchases of either type, the merged list is empty and the flag is removed.
     */
    public void queryPurchases() {
        var oneTimePurchases = queryPurchasesAsync(BillingClient.ProductType.INAPP);
        var subscriptionPurchases = queryPurchasesAsync(BillingClient.ProductType.SUBS);

        CompletableFuture.allOf(oneTimePurchases, subscriptionPurchases).thenRun(() -> {
            try {
                var purchasesInApp = oneTimePurchases.get();
                var purchasesSubscription = subscriptionPurchases.get();
                List<Purchase> allPurchases = new ArrayList<>();
                if (purchasesInApp != null) {
                    allPurchases.addAll(purchasesInApp);
                }
                if (purchasesSubscription != null) {
                    allPurchases.addAll(purchasesSubscription);
                }
                finishPurchase(allPurchases);
            } catch (Exception e) {
                logger.error("[queryPurchases] Could not load purchases: " + e.getMessage() + ".");
            }
        });
    }

    /**
     * Completes with whatever purchase list the library passes, whatever the response code; the
     * code is only logged.
     */
    private CompletableFuture<List<Purchase>> queryPurchasesAsync(String productType) {
        var future = new CompletableFuture<List<Purchase>>();

        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(productType).build(),
                (billingResult, purchases) -> {
                    logger.info("[onQueryPurchasesResponse] Result: " + billingResult.getResponseCode() + ".");
                    future.complete(purchases);
                });

        return future;
    }

    /**
     * Each PURCHASED entry calls upgrade, which also broadcasts, so two owned products produce two
     * broadcasts. For example, [PENDING, PURCHASED] upgrades once and skips downgrade, while [] or
     * [PENDING] downgrades.
     */
    private void finishPurchase(List<Purchase> purchases) {
        var isPurchased = false;
        for (var purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                logger.info("[finishPurchase] Purchased: " + purchase.getOrderId());
                upgrade();

                // Acknowledge the purchase if it hasn't already been acknowledged.
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
                } else {
                    logger.debug("[finishPurchase] Already acknowledged.");
                }

                isPurchased = true;
            } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                logger.info("[finishPurchase] Pending.");
            } else {
                logger.info("[finishPurchase] State: " + purchase.getPurchaseState() + ".");
            }
        }

        // A downgrade happens only when no entry in this call was PURCHASED, regardless of what
        // earlier calls saw.
        if (!isPurchased) {
            downgrade();
        }

        isInitialized = true;
    }

    private void upgrade() {
        logger.info("[upgrade]");

        var prefs = PreferenceManager.getDefaultSharedPreferences(VelaraApplication.getAppContext());
        // apply updates the in-memory preferences at once and writes to disk asynchronously, so
        // receivers of the broadcast already see the new value.
        prefs.edit().putBoolean("prefIsVerbtexPro", true).apply();

        notifyCaller();
    }

    private void downgrade() {
        logger.info("[downgrade]");

        var prefs = PreferenceManager.getDefaultSharedPreferences(VelaraApplication.getAppContext());
        // The key is removed rather than set to false, so readers get whatever default they pass
        // to getBoolean.
        prefs.edit().remove("prefIsVerbtexPro").apply();

        notifyCaller();
    }
}
