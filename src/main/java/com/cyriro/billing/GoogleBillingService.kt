/*
 * Adapts the Google Play Billing client to BillingService. connect stores the callback and starts
 * the client connection, and the setup listener reports readiness or disconnection. Purchase
 * results arrive in the PurchasesUpdatedListener given to the client builder and are translated
 * into callback events. Price and history queries run asynchronously and pass their answers to the
 * stored callback. fulfill does nothing, and purchase needs the constructor's context to be an
 * Activity.
 */
package com.cyriro.billing

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.cyriro.R
import timber.log.Timber
import java.util.Date

class GoogleBillingService(private val context: Context) : BillingService {

    /**
     * Takes the callback directly, so connection events reach the one passed to connect even if
     * the listener field changes.
     */
    private class BillingSetupListener(private val callback: com.cyriro.billing.BillingCallback) : BillingClientStateListener {
        override fun onBillingServiceDisconnected() {
            callback.onDisconnected()
        }

        /**
         * A non-zero code is only logged, so the caller receives neither onReady nor an error.
         */
        override fun onBillingSetupFinished(responseCode: Int) {
            Timber.d("onBillingSetupFinished $responseCode")

            // 0: setup succeeded
            if (responseCode == 0) {
                callback.onReady()
            }
        }
    }

    private val billingClient: BillingClient = BillingClient.newBuilder(context).setListener(PurchasesUpdatedListener { responseCode, purchases ->
        Timber.d("onPurchasesUpdated. Response code $responseCode")

        // An already-owned item starts a restore, so the caller finds out through onOwnedSkus
        // instead of onPurchased.
        when(responseCode) {
            // item already owned
            7 -> restore()
            // OK
            0 -> {
                // Only the first purchase is reported; an OK code with a null or empty list
                // becomes onError.
                var purchase = purchases?.firstOrNull()
                if (purchase != null) {
                    listener?.onPurchased(purchase.sku, Date(purchase.purchaseTime))
                } else {
                    listener?.onError(null)
                }
            }
            else -> listener?.onError(null)
        }
    }).build()

    private var listener: com.cyriro.billing.BillingCallback? = null

    init {
        val signature = context.getString(R.string.signature)
        if (signature.isEmpty()){
            // a missing license key is not acted on
        }
    }

    override fun fulfill(fulfilled: Boolean) {
        // no required
    }

    override fun restore() {
        billingClient.queryPurchaseHistoryAsync("inapp", PurchaseHistoryResponseListener { responseCode, purchasesList ->
            Timber.d("onPurchaseHistoryResponse")
            // The response code is ignored and a null list becomes an empty one, so this path
            // never calls onRestoreError.
            listener?.onOwnedSkus(purchasesList?.map { it.sku } ?: emptyList())
        })
    }

    override fun queryProducts(skus: List<String>) {
        val params = SkuDetailsParams.newBuilder().setSkusList(skus).setType("inapp").build()

        billingClient.querySkuDetailsAsync(params, SkuDetailsResponseListener { responseCode, skuDetailsList ->
            val skuPriceMap = HashMap<String, String>()
            // A null list gives an empty map, and onPricesLoaded is sent whatever the response
            // code.
            skuDetailsList?.forEach { skuDetails ->
                skuPriceMap.put(skuDetails.sku, skuDetails.price) }
            listener?.onPricesLoaded(skuPriceMap)
        })
    }

    override fun connect(listener: com.cyriro.billing.BillingCallback) {
        this.listener = listener
        billingClient.startConnection(BillingSetupListener(listener))
    }

    override fun purchase(sku: String) {
        // launchBillingFlow needs an Activity, so any other context throws before a request is
        // made.
        if (context !is Activity) {
            throw IllegalStateException("You cannot make a purchase with the passed context. It needs to be an activity")
        }

        val params = BillingFlowParams.newBuilder().setSku(sku).setType("inapp")
        billingClient.launchBillingFlow(context, params.build())
    }
}
