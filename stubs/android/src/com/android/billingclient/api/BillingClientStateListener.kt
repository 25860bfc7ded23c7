// Stand-in for Google Play Billing Library 1.x's BillingClientStateListener (the store is not rebuilt).
package com.android.billingclient.api

interface BillingClientStateListener {
    fun onBillingSetupFinished(responseCode: Int)

    fun onBillingServiceDisconnected()
}
