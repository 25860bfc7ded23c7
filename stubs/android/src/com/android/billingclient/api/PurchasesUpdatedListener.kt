// Stand-in for Google Play Billing Library 1.x's PurchasesUpdatedListener (the store is not rebuilt).
package com.android.billingclient.api

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(responseCode: Int, purchases: List<Purchase>?)
}
