// Stand-in for Google Play Billing Library 1.x's BillingFlowParams (the store is not rebuilt).
package com.android.billingclient.api

class BillingFlowParams private constructor(val sku: String?, val skuType: String?) {

    class Builder internal constructor() {
        private var sku: String? = null
        private var type: String? = null

        fun setSku(sku: String) = apply { this.sku = sku }

        fun setType(type: String) = apply { this.type = type }

        fun build() = BillingFlowParams(sku, type)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
