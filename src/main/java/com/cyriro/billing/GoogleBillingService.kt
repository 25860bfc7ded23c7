package com.cyriro.billing

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.b_2
import com.android.billingclient.api.d_2
import com.android.billingclient.api.e_2
import com.android.billingclient.api.h_2
import com.android.billingclient.api.i_2
import com.android.billingclient.api.k
import com.android.billingclient.api.l
import com.cyriro.R
import util.logging.Logger
import java.util.Date

class GoogleBillingService(private val context: Context) : BillingService {

    private class BillingSetupListener(private val callback: com.cyriro.billing.BillingCallback) : d_2 {
        override fun a() {
            callback.onDisconnected()
        }

        override fun a(responseCode: Int) {
            Logger.log("onBillingSetupFinished $responseCode")

            // 0: setup succeeded
            if (responseCode == 0) {
                callback.onReady()
            }
        }
    }

    private val billingClient: b_2 = b_2.a(context).a(i_2 { responseCode, purchases ->
        Logger.log("onPurchasesUpdated. Response code $responseCode")

        when(responseCode) {
            // item already owned
            7 -> restore()
            // OK
            0 -> {
                var purchase = purchases?.firstOrNull()
                if (purchase != null) {
                    listener?.onPurchased(purchase.a(), Date(purchase.b()))
                } else {
                    listener?.onError(null)
                }
            }
            else -> listener?.onError(null)
        }
    }).a()

    private var listener: com.cyriro.billing.BillingCallback? = null

    init {
        val signature = context.getString(R.string.signature)
        if (signature.isEmpty()){
            // a missing license key is not acted on
        }
    }

    override fun fulfill(fulfilled: Boolean) {
        // no required
    }

    override fun restore() {
        billingClient.a("inapp", h_2 { responseCode, purchasesList ->
            Logger.log("onPurchaseHistoryResponse")
            listener?.onOwnedSkus(purchasesList?.map { it.a() } ?: emptyList())
        })
    }

    override fun queryProducts(skus: List<String>) {
        val params = k.c().a(skus).a("inapp").a()

        billingClient.a(params, l { responseCode, skuDetailsList ->
            val skuPriceMap = HashMap<String, String>()
            skuDetailsList?.forEach { skuDetails ->
                skuPriceMap.put(skuDetails.a(), skuDetails.b()) }
            listener?.onPricesLoaded(skuPriceMap)
        })
    }

    override fun connect(listener: com.cyriro.billing.BillingCallback) {
        this.listener = listener
        billingClient.a(BillingSetupListener(listener))
    }

    override fun purchase(sku: String) {
        if (context !is Activity) {
            throw IllegalStateException("You cannot make a purchase with the passed context. It needs to be an activity")
        }

        val params = e_2.h().a(sku).b("inapp")
        billingClient.a(context, params.a())
    }
}
