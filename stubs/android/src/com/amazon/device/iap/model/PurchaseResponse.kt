// Stand-in for the Amazon In-App Purchasing SDK's PurchaseResponse (the store is not rebuilt).
package com.amazon.device.iap.model

class PurchaseResponse(val requestStatus: RequestStatus, private val receiptOrNull: Receipt?) {

    /** Only a SUCCESSFUL purchase carries a receipt. */
    val receipt: Receipt
        get() = checkNotNull(receiptOrNull) { "No receipt: the purchase ended $requestStatus" }

    enum class RequestStatus {
        SUCCESSFUL,
        FAILED,
        INVALID_SKU,
        ALREADY_PURCHASED,
        NOT_SUPPORTED,
    }
}
