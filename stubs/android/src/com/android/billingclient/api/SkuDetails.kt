// Stand-in for Google Play Billing Library 1.x's SkuDetails (the store is not rebuilt).
package com.android.billingclient.api

class SkuDetails(val sku: String, val price: String)
