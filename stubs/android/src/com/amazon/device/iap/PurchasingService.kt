// Stand-in for the Amazon In-App Purchasing SDK's PurchasingService: the store is not rebuilt, so it answers unpaid (no receipts, a purchase fails as the user's cancel does) unless a test's own call says otherwise.
package com.amazon.device.iap

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.amazon.device.iap.model.FulfillmentResult
import com.amazon.device.iap.model.Product
import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.PurchaseUpdatesResponse
import com.amazon.device.iap.model.Receipt
import java.util.Date
import java.util.UUID

object PurchasingService {
    /** The store's price list, by SKU without the "<package name>." prefix that Amazon SKUs carry. */
    private val PRICES = mapOf("premium" to "$49.99", "premium_offer" to "$29.99", "classic" to "$19.99", "bridge" to "$29.99")

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    private var listener: PurchasingListener? = null
    private var packageName = ""
    private val owned = LinkedHashMap<String, Receipt>()
    private val fulfillments = HashMap<String, FulfillmentResult>()
    private var nextPurchaseSucceeds = false

    private fun price(sku: String) = if (sku.startsWith("$packageName.")) PRICES[sku.removePrefix("$packageName.")] else null

    private fun deliver(response: PurchasingListener.() -> Unit) {
        val target = checkNotNull(listener) { "PurchasingService.registerListener was not called" }
        mainHandler.post { target.response() }
    }

    @JvmStatic
    fun registerListener(context: Context, listener: PurchasingListener) {
        packageName = context.packageName
        this.listener = listener
    }

    @JvmStatic
    fun getProductData(skus: Set<String>?) {
        val products = requireNotNull(skus) { "skus must not be null" }.mapNotNull { sku -> price(sku)?.let { sku to Product(sku, it) } }.toMap()
        deliver { onProductDataResponse(ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL, products)) }
    }

    @JvmStatic
    fun purchase(sku: String) {
        val response = synchronized(owned) {
            when {
                price(sku) == null -> PurchaseResponse(PurchaseResponse.RequestStatus.INVALID_SKU, null)
                sku in owned -> PurchaseResponse(PurchaseResponse.RequestStatus.ALREADY_PURCHASED, null)
                nextPurchaseSucceeds -> {
                    nextPurchaseSucceeds = false
                    val receipt = Receipt(UUID.randomUUID().toString(), sku, Date())
                    owned[sku] = receipt
                    PurchaseResponse(PurchaseResponse.RequestStatus.SUCCESSFUL, receipt)
                }
                else -> PurchaseResponse(PurchaseResponse.RequestStatus.FAILED, null)
            }
        }
        deliver { onPurchaseResponse(response) }
    }

    @JvmStatic
    fun getPurchaseUpdates(reset: Boolean) {
        val receipts = synchronized(owned) { ArrayList(owned.values) }
        deliver { onPurchaseUpdatesResponse(PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, receipts)) }
    }

    @JvmStatic
    fun notifyFulfillment(receiptId: String, fulfillmentResult: FulfillmentResult) {
        synchronized(owned) { fulfillments[receiptId] = fulfillmentResult }
    }

    /** For tests only: the store holds a receipt for [sku] (the full Amazon SKU, "<package name>.premium"). */
    @JvmStatic
    fun testAddOwnedSku(sku: String) {
        synchronized(owned) { owned[sku] = Receipt(UUID.randomUUID().toString(), sku, Date()) }
    }

    /** For tests only: the next purchase succeeds instead of failing as the user's cancel does. */
    @JvmStatic
    fun testSetNextPurchaseSucceeds(succeeds: Boolean) {
        synchronized(owned) { nextPurchaseSucceeds = succeeds }
    }

    /** For tests only: what the app last reported for the receipt, or null. */
    @JvmStatic
    fun testFulfillmentOf(receiptId: String) = synchronized(owned) { fulfillments[receiptId] }

    /** For tests only: back to a store with no receipts where a purchase fails. */
    @JvmStatic
    fun testReset() {
        synchronized(owned) {
            owned.clear()
            fulfillments.clear()
            nextPurchaseSucceeds = false
        }
    }
}
