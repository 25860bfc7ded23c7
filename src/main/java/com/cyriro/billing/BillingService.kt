/*
 * Store-independent billing operations whose results come back through the BillingCallback given
 * to connect.
 */
package com.cyriro.billing

interface BillingService {
    fun queryProducts(skus: List<String>)
    fun connect(listener: BillingCallback)
    fun fulfill(fulfilled: Boolean)
    fun restore()
    fun purchase(sku: String)
}
