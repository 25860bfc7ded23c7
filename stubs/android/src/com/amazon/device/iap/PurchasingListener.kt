// Stand-in for the Amazon In-App Purchasing SDK's PurchasingListener (the store is not rebuilt).
package com.amazon.device.iap

import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.PurchaseUpdatesResponse
import com.amazon.device.iap.model.UserDataResponse

interface PurchasingListener {
    fun onUserDataResponse(userDataResponse: UserDataResponse)

    fun onProductDataResponse(productDataResponse: ProductDataResponse)

    fun onPurchaseResponse(response: PurchaseResponse)

    fun onPurchaseUpdatesResponse(response: PurchaseUpdatesResponse)
}
