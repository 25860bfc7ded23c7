// Stand-in for the Amazon In-App Purchasing SDK's PurchaseUpdatesResponse (the store is not rebuilt).
package com.amazon.device.iap.model

class PurchaseUpdatesResponse(val requestStatus: RequestStatus, val receipts: List<Receipt>) {

    enum class RequestStatus {
        SUCCESSFUL,
        FAILED,
        NOT_SUPPORTED,
    }
}
