// Stand-in for the Amazon In-App Purchasing SDK's FulfillmentResult (the store is not rebuilt).
package com.amazon.device.iap.model

enum class FulfillmentResult {
    FULFILLED,
    UNAVAILABLE,
}
