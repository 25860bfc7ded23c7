/*
 * Receives billing results from a BillingService; the error arguments may be null.
 */
package com.cyriro.billing

import java.util.Date

interface BillingCallback {
    fun onReady()
    fun onPurchased(sku: String, date: Date)
    fun onError(e: Throwable?)
    fun onPricesLoaded(skuPriceMap: HashMap<String, String>)
    fun onOwnedSkus(skus: List<String>)
    fun onDisconnected()
    fun onRestoreError(e: Throwable?)
    fun onQueryError(e: Throwable?)
}
