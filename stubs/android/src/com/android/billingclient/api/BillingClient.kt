// Stand-in for Google Play Billing Library 1.x's BillingClient: the store is not rebuilt, so it answers unpaid (no purchases, a purchase ends as the user's cancel) unless a test's own call says otherwise.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingClient private constructor(private val purchasesUpdatedListener: PurchasesUpdatedListener) {

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        fun build() = BillingClient(listener ?: throw IllegalArgumentException("Please provide a valid listener for purchases updates."))
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private var connected = false

    fun startConnection(listener: BillingClientStateListener) {
        connected = true
        mainHandler.post { listener.onBillingSetupFinished(OK) }
    }

    fun queryPurchaseHistoryAsync(skuType: String, listener: PurchaseHistoryResponseListener) {
        val history = synchronized(owned) { ArrayList(owned.values) }
        val code = if (connected) OK else SERVICE_DISCONNECTED
        mainHandler.post { listener.onPurchaseHistoryResponse(code, if (connected) history else null) }
    }

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        val details = params.skusList.mapNotNull { sku -> PRICES[sku]?.let { SkuDetails(sku, it) } }
        val code = if (connected) OK else SERVICE_DISCONNECTED
        mainHandler.post { listener.onSkuDetailsResponse(code, if (connected) details else null) }
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): Int {
        val sku = params.sku
        var purchases: List<Purchase>? = null
        val code = synchronized(owned) {
            when {
                !connected -> SERVICE_DISCONNECTED
                sku == null || sku !in PRICES -> ITEM_UNAVAILABLE
                sku in owned -> ITEM_ALREADY_OWNED
                nextPurchaseSucceeds -> {
                    nextPurchaseSucceeds = false
                    val purchase = Purchase(sku, System.currentTimeMillis())
                    owned[sku] = purchase
                    purchases = listOf(purchase)
                    OK
                }
                else -> USER_CANCELED
            }
        }
        mainHandler.post { purchasesUpdatedListener.onPurchasesUpdated(code, purchases) }
        return if (code == USER_CANCELED || code == OK) OK else code
    }

    companion object {
        private const val OK = 0
        private const val USER_CANCELED = 1
        private const val SERVICE_DISCONNECTED = -1
        private const val ITEM_UNAVAILABLE = 4
        private const val ITEM_ALREADY_OWNED = 7

        /** The store's price list for the SKUs the app sells. */
        private val PRICES = mapOf("premium" to "$49.99", "premium_offer" to "$29.99", "classic" to "$19.99", "bridge" to "$29.99")

        private val owned = LinkedHashMap<String, Purchase>()
        private var nextPurchaseSucceeds = false

        @JvmStatic
        fun newBuilder(context: Context) = Builder()

        /** For tests only: the store reports [sku] as bought now (purchase history, already owned). */
        @JvmStatic
        fun testAddOwnedSku(sku: String) {
            synchronized(owned) { owned[sku] = Purchase(sku, System.currentTimeMillis()) }
        }

        /** For tests only: the next launchBillingFlow completes the purchase instead of ending as the user's cancel. */
        @JvmStatic
        fun testSetNextPurchaseSucceeds(succeeds: Boolean) {
            synchronized(owned) { nextPurchaseSucceeds = succeeds }
        }

        /** For tests only: back to a store where nothing is owned and a purchase is cancelled. */
        @JvmStatic
        fun testReset() {
            synchronized(owned) {
                owned.clear()
                nextPurchaseSucceeds = false
            }
        }
    }
}
