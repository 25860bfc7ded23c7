// Stand-in for Google Play Billing Library 1.x's SkuDetailsResponseListener (the store is not rebuilt).
package com.android.billingclient.api

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(responseCode: Int, skuDetailsList: List<SkuDetails>?)
}
