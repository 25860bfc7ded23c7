/*
 * Adapts the Amazon in-app purchasing SDK to BillingService: the constructor registers an inner
 * listener with PurchasingService, each public call starts an SDK request, and the answer arrives
 * later in that listener, which forwards it to the BillingCallback stored by connect. State links
 * each request to its answer: the SKU set from queryProducts filters the product data, pendingSku
 * from purchase names the item in the purchase answer, and the receipt of the last successful
 * purchase is what fulfill reports on. connect should come first, because the callback is read
 * only when an answer arrives.
 */
package com.cyriro.billing

import android.content.Context
import com.amazon.device.iap.PurchasingListener
import com.amazon.device.iap.PurchasingService
import com.amazon.device.iap.model.FulfillmentResult
import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.PurchaseUpdatesResponse
import com.amazon.device.iap.model.Receipt
import com.amazon.device.iap.model.UserDataResponse
import timber.log.Timber

class AmazonBillingService(context: Context) : BillingService {

    private val purchasingListener: PurchasingListener = AmazonPurchasingListener()
    private var listener: BillingCallback? = null
    /**
     * Receipt of the last successful purchase; fulfill sends its receiptId, so fulfill belongs
     * after a successful purchase.
     */
    private var receipt: Receipt? = null
    /**
     * SKUs from the last queryProducts call, used to pick prices out of the product answer.
     */
    private var skus: Set<String>? = null
    /**
     * Set by purchase and read by the purchase answer; it is cleared only on success, so after
     * ALREADY_PURCHASED it keeps its value.
     */
    private var pendingSku: String? = null

    private inner class AmazonPurchasingListener : PurchasingListener {

        override fun onUserDataResponse(userDataResponse: UserDataResponse) {
            Timber.d("onUserDataResponse")
        }

        override fun onProductDataResponse(productDataResponse: ProductDataResponse) {
            if (productDataResponse.requestStatus == ProductDataResponse.RequestStatus.SUCCESSFUL) {
                val productData = productDataResponse.productData
                val skuPriceMap = HashMap<String, String>()
                // Only requested SKUs that appear in productData get a price: asking for "premium"
                // and "classic" when only "premium" comes back gives a one-entry map, and a null
                // skus gives an empty map.
                skus?.forEach { sku ->
                    productData[sku]?.let { product -> skuPriceMap.put(sku, product.price) }
                }
                listener?.onPricesLoaded(skuPriceMap)
            } else {
                // The SDK answer carries only a status, so the failure is passed on with no
                // throwable.
                listener?.onQueryError(null)
            }
        }

        override fun onPurchaseResponse(response: PurchaseResponse) {
            when(response.requestStatus) {
                PurchaseResponse.RequestStatus.SUCCESSFUL -> {
                    receipt = response.receipt
                    listener?.onPurchased(pendingSku!!, response.receipt.purchaseDate)
                    pendingSku = null
                }
                // Already owned is reported as a one-element owned list holding the pending SKU,
                // the same event that restore produces.
                PurchaseResponse.RequestStatus.ALREADY_PURCHASED -> {
                    Timber.d("onPurchaseResponse: already purchased")
                    val ownedSkus = ArrayList<String>()
                    ownedSkus.add(pendingSku!!)
                    listener?.onOwnedSkus(ownedSkus)
                }
                PurchaseResponse.RequestStatus.INVALID_SKU -> {
                    listener?.onError(null)
                }
                PurchaseResponse.RequestStatus.FAILED,
                PurchaseResponse.RequestStatus.NOT_SUPPORTED -> {
                    listener?.onError(null)
                }
            }
        }

        override fun onPurchaseUpdatesResponse(response: PurchaseUpdatesResponse) {
            when(response.requestStatus) {
                PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL -> {
                    // Each receipt in the batch adds its SKU to the owned list.
                    val updates = response.receipts.map { it.sku }
                    listener!!.onOwnedSkus(updates)
                }
                PurchaseUpdatesResponse.RequestStatus.FAILED,
                PurchaseUpdatesResponse.RequestStatus.NOT_SUPPORTED -> {
                    Timber.d("onProductDataResponse: failed, should retry request")
                    listener?.onRestoreError(null)
                }
            }
        }
    }

    /**
     * Registers with the application context so that answers to later requests reach
     * purchasingListener.
     */
    init {
        PurchasingService.registerListener(context.applicationContext, purchasingListener)
    }

    override fun restore() {
        // Passing true asks the SDK for the full purchase history instead of only changes since
        // the last request.
        PurchasingService.getPurchaseUpdates(true)
    }

    override fun connect(listener: com.cyriro.billing.BillingCallback) {
        this.listener = listener
        // Amazon needs no connection step here, so readiness is reported at once.
        this.listener!!.onReady()
    }

    override fun purchase(sku: String) {
        pendingSku = sku
        PurchasingService.purchase(sku)
    }

    override fun queryProducts(skus: List<String>) {
        // The HashSet drops duplicate SKUs and is kept so that the product answer can be filtered
        // against it.
        this.skus = HashSet(skus)
        PurchasingService.getProductData(this.skus)
    }

    override fun fulfill(fulfilled: Boolean) {
        // Passing false reports the item as UNAVAILABLE instead of FULFILLED.
        val status = if (fulfilled) FulfillmentResult.FULFILLED else FulfillmentResult.UNAVAILABLE
        PurchasingService.notifyFulfillment(receipt!!.receiptId, status)
    }
}
