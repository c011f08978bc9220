/*
 * Runs a one-time in-app purchase through the Play Billing Library and, once the purchase is
 * confirmed, turns ads off. initBillingClient stores the context, builds a client wired to
 * purchasesUpdatedListener and starts its connection; launchPurchaseFlow then queries the
 * product's details and opens the billing flow. Purchase results reach purchasesUpdatedListener,
 * which hands them to processPurchases on a background coroutine, where purchased but
 * unacknowledged items are acknowledged. An OK acknowledgement or an already-owned response calls
 * removeAds, which saves the flag through LocalStorage and calls
 * AdsManager.updateAdsDisabledState. endConnection drops the context, ends the client connection
 * and cancels the pending coroutine.
 */
package app.monetization

import android.app.Activity
import android.content.Context
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.zennerel.common.Commons
import com.zennerel.core.local_database.LocalStorage
import com.zennerel.music_player.R
import com.google.common.collect.ImmutableList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class BillingManager {
    companion object {
        /**
         * Set by initBillingClient and cleared by endConnection; removeAds reads it with !!, so it
         * must be set whenever a purchase result is handled.
         */
        private var appContext: Context? = null
        private var billingClient: BillingClient? = null
        /**
         * Holds only the most recently launched processPurchases coroutine; each purchase update
         * overwrites it, so endConnection cancels just that one.
         */
        private var job: Job? = null
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

        /**
         * Only an OK acknowledgement removes ads; any other response code is ignored here and ads
         * stay on.
         */
        private var acknowledgeListener = AcknowledgePurchaseResponseListener { billingResult ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                Log.d("GoogleBilling", "AcknowledgePurchaseResponseListener fired! Removing ads!")
                removeAds()
            }
        }
        private val purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, purchases ->
            Log.d("GoogleBilling", "purchasesUpdatedListener-billingResult: $billingResult")
            Log.d("GoogleBilling", "purchasesUpdatedListener-purchases: $purchases")
            // Processing moves off the listener's thread into the Default-dispatched scope, from
            // which the acknowledge call switches to IO.
            job = scope.launch {
                processPurchases(billingResult, purchases)
            }
        }

        private suspend fun processPurchases(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
            // Purchases not in the PURCHASED state, such as pending ones, are skipped, and already
            // acknowledged purchases do not call removeAds on this path.
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (purchase in purchases) {
                    Log.d("GoogleBilling", "purchase: $purchase")
                    if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        if (!purchase.isAcknowledged) {
                            val acknowledgePurchaseParams = AcknowledgePurchaseParams
                                .newBuilder()
                                .setPurchaseToken(purchase.purchaseToken)
                            // The outcome that removes ads comes through acknowledgeListener, not
                            // through this returned value.
                            val ackPurchaseResult = withContext(Dispatchers.IO) {
                                billingClient?.acknowledgePurchase(acknowledgePurchaseParams.build(), acknowledgeListener)
                            }
                            Log.d(
                                "GoogleBilling",
                                "ackPurchaseResult: $ackPurchaseResult"
                            )
                        }
                    }
                }
            } else if (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                Log.d(
                    "GoogleBilling",
                    "onPurchasesUpdated-billingResult.responseCode: ${BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED}"
                )
                Log.d("GoogleBilling", "Item already owned, just removing ads!")
                removeAds()
            } else {
                Log.d(
                    "GoogleBilling",
                    "onPurchasesUpdated-billingResult.responseCode: ${BillingClient.BillingResponseCode.USER_CANCELED}"
                )
            }
        }

        private fun removeAds() {
            val context = appContext!!
            LocalStorage.setInAppPurchasedRemoveAds(context, true)
            // Rewrites AdsManager's disabled flag at once, so later show calls return without
            // loading.
            AdsManager.updateAdsDisabledState(context)
        }

        private fun isBillingClientReady(): Boolean {
            return billingClient?.isReady == true
        }

        fun initBillingClient(context: Context) {
            // A new client is built when none exists or the existing one is not connected; a
            // connected client is reused as is.
            if (billingClient == null || billingClient?.isReady == false) {
                appContext = context
                // enableOneTimeProducts allows pending one-time purchases; those arrive in a
                // pending state and processPurchases skips them.
                val pendingPurchasePramsBuilder = PendingPurchasesParams
                    .newBuilder()
                    .enableOneTimeProducts()
                    .build()
                billingClient = BillingClient
                    .newBuilder(context)
                    .enablePendingPurchases(pendingPurchasePramsBuilder)
                    .setListener(purchasesUpdatedListener)
                    .build()

                // The connection is set up asynchronously; launchPurchaseFlow checks isReady and
                // shows an error toast if setup has not finished or the service has disconnected.
                billingClient?.startConnection(object : BillingClientStateListener {

                    override fun onBillingSetupFinished(billingResult: BillingResult) {
                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            Log.d("GoogleBilling", "BillingClient.BillingResponseCode.OK: ${BillingClient.BillingResponseCode.OK}")
                        }
                    }

                    override fun onBillingServiceDisconnected() {
                        Log.d("GoogleBilling", "onBillingServiceDisconnected!")
                    }

                })
            } else {
                Log.d("GoogleBilling", "billingClient already initiated, not doing anything!")
            }
        }

        /**
         * context must be an Activity, because it is cast when the billing flow is launched.
         */
        fun launchPurchaseFlow(context: Context, productId: String){
            if(!isBillingClientReady()) {
                Log.d("GoogleBilling", context.getString(R.string.purchaseRemoveAdsError))
                Commons.showToast(context, context.getString(R.string.purchaseRemoveAdsError), duration = 4000)
                return
            }
            try {
                val productList = ImmutableList.of(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()
                )
                val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                    .setProductList(productList)
                    .build()
                // Product details arrive asynchronously, so the billing flow is launched from
                // inside this callback rather than after the query call returns.
                billingClient?.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, productDetailsList ->
                    Log.d("GoogleBilling", "launchPurchaseFlow-billingResult: $billingResult")
                    Log.d("GoogleBilling", "launchPurchaseFlow-productDetailsList: $productDetailsList")

                    val productDetails = productDetailsList.firstOrNull { x -> x.productId == productId }
                    val productDetailsParamsList = listOf(
                        productDetails?.let {
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(it)
                                .build()
                        }
                    )
                    val finalBillingResult =
                        billingClient?.launchBillingFlow(context as Activity, BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(productDetailsParamsList)
                            .build())
                    Log.d("GoogleBilling", "finalBillingResult: $finalBillingResult")
                }
            } catch (e: Exception){
                Log.d("GoogleBilling", context.getString(R.string.purchaseRemoveAdsError))
                Commons.showToast(context, context.getString(R.string.purchaseRemoveAdsError), duration = 4000)
                return
            }
        }

        /**
         * After the connection ends, the client is no longer ready, so a later initBillingClient
         * call builds a new client and stores a fresh context.
         */
        fun endConnection() {
            appContext = null
            billingClient?.endConnection()
            job?.cancel()
            job = null
        }
    }
}
