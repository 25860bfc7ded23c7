// Stand-in for Google Play Billing Library 1.x's PurchaseHistoryResponseListener (the store is not rebuilt).
package com.android.billingclient.api

fun interface PurchaseHistoryResponseListener {
    fun onPurchaseHistoryResponse(responseCode: Int, purchasesList: List<Purchase>?)
}
