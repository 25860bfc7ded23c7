// Stand-in for Google Play Billing Library 1.x's Purchase (the store is not rebuilt).
package com.android.billingclient.api

class Purchase(val sku: String, val purchaseTime: Long)
