/*
 * Chooses the billing backend and builds store-specific SKU names from the store that
 * StoreDetector reports. On Amazon, SKUs carry the app's package name as a prefix, and other
 * stores use the bare name. tierForSku compares against these same built names, so it matches only
 * SKUs in the current store's form.
 */
package com.cyriro.billing

import android.content.Context
import com.cyriro.feature.upgrade.PremiumPlan
import com.cyriro.support.StoreDetector

object BillingManager {

    private fun createService(context: Context, store: StoreDetector.Store): BillingService? {
        return when(store) {
            StoreDetector.Store.GOOGLE -> GoogleBillingService(context)
            StoreDetector.Store.AMAZON -> AmazonBillingService(context)
            else -> null
        }
    }

    private fun applyPrefix(context: Context, sku: String): String {
        return when(StoreDetector.getStore(context)) {
            // For package name p, "premium" becomes "p.premium".
            StoreDetector.Store.AMAZON -> "${context.packageName}.$sku"
            else -> sku
        }
    }

    /**
     * "premium", "premium_offer" and "bridge" map to ULTIMATE and "classic" to CLASSIC; any other
     * string throws, so FREE never comes from here.
     */
    fun tierForSku(context: Context, sku: String) =
        when(sku) {
            premiumSku(context),
            premiumOfferSku(context),
            bridgeSku(context) -> PremiumTier.ULTIMATE
            classicSku(context) -> PremiumTier.CLASSIC
            else -> throw IllegalStateException("Sku unknown")
        }

    fun premiumSku(context: Context) = applyPrefix(context, "premium")
    fun premiumOfferSku(context: Context) = applyPrefix(context, "premium_offer")
    fun classicSku(context: Context) = applyPrefix(context, "classic")
    fun bridgeSku(context: Context) = applyPrefix(context,"bridge")
    /**
     * Level 0 maps to the premium SKU and level 1 to classic; any other level throws.
     */
    fun skuFor(context: Context, premiumPath: PremiumPlan) =
        when(premiumPath.level) {
            0 -> premiumSku(context)
            1 -> classicSku(context)
            else -> throw RuntimeException("No sku for premium path $premiumPath")
        }

    /**
     * Null when the store is neither GOOGLE nor AMAZON.
     */
    fun getBillingService(context: Context) = createService(context, StoreDetector.getStore(context))
}
