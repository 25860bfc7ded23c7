/*
 * Implements every BillingCallback method as a no-op, so a subclass can override only the events
 * it cares about and ignore the rest.
 */
package com.cyriro.billing

import java.util.Date

open class DefaultBillingCallback : BillingCallback {
    override fun onReady() {
    }

    override fun onOwnedSkus(skus: List<String>) {
    }

    override fun onQueryError(e: Throwable?) {
    }

    override fun onPurchased(sku: String, date: Date) {
    }

    override fun onPricesLoaded(skuPriceMap: HashMap<String, String>) {
    }

    override fun onDisconnected() {
    }

    override fun onRestoreError(e: Throwable?) {
    }

    override fun onError(e: Throwable?) {
    }
}
