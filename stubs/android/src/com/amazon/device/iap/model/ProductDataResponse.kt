// Stand-in for the Amazon In-App Purchasing SDK's ProductDataResponse (the store is not rebuilt).
package com.amazon.device.iap.model

class ProductDataResponse(val requestStatus: RequestStatus, val productData: Map<String, Product>) {

    enum class RequestStatus {
        SUCCESSFUL,
        FAILED,
        NOT_SUPPORTED,
    }
}
