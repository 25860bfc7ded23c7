package com.cyriro.support

import android.content.Context
import android.content.Intent
import com.cyriro.billing.BillingManager
import com.cyriro.billing.PremiumTier
import com.cyriro.exam.AppUserMetadata
import com.cyriro.exam.ServerTimeCache
import com.cyriro.exam.SessionManager
import com.cyriro.feature.upgrade.IAPActivity
import com.cyriro.feature.upgrade.UpgradeActivity
import com.cyriro.feature.upgrade.UpgradeBridgeActivity
import com.cyriro.feature.upgrade.UpgradeMode
import java.util.Calendar
import java.util.Date

/**
 * The app's licence authority. The tier comes only from the purchases recorded on the user's
 * metadata: Ultimate with a premium purchase date, Classic with a classic purchase date, and
 * neither once the licence has expired by server time.
 */
object UpgradeRouter {

    // Classic is a 2-month access pass; Ultimate is lifetime access.
    private const val CLASSIC_ACCESS_MONTHS = 2

    @get:JvmName("currentTier")
    val premiumStatus: PremiumTier
        get() = tierOf(SessionManager.userAppMetadata)

    fun getPremiumStatus() = premiumStatus

    fun requiresUpgrade(metadata: AppUserMetadata?) = tierOf(metadata) != PremiumTier.ULTIMATE

    private fun tierOf(metadata: AppUserMetadata?): PremiumTier {
        val expiry = metadata?.licenseExpirationDate
        if (metadata == null || expiry != null && !isBeforeExpiry(expiry)) {
            return PremiumTier.FREE
        }
        return when {
            metadata.premiumPurchaseDate != null -> PremiumTier.ULTIMATE
            metadata.classicPurchaseDate != null -> PremiumTier.CLASSIC
            else -> PremiumTier.FREE
        }
    }

    /**
     * Without the server's time a licence cannot be shown to be still valid, so it counts as
     * expired.
     */
    private fun isBeforeExpiry(expiry: Date) = try {
        ServerTimeCache.getServerTime().before(expiry)
    } catch (e: Exception) {
        false
    }

    /**
     * Ultimate users go to restore their purchases, users with a classic pass (also an expired
     * one) to the bridge upgrade, everyone else to the plans.
     */
    fun createUpgradeIntent(context: Context, metadata: AppUserMetadata?, mode: UpgradeMode = UpgradeMode.UPGRADE): Intent =
            when {
                !requiresUpgrade(metadata) -> IAPActivity.createIntent(context, mode, 1)
                metadata?.classicPurchaseDate != null -> UpgradeBridgeActivity.createIntent(context, mode)
                else -> UpgradeActivity.createIntent(context, mode)
            }

    fun createIntent(context: Context, metadata: AppUserMetadata?) = createUpgradeIntent(context, metadata)

    fun buildIntent(context: Context, metadata: AppUserMetadata?) = createUpgradeIntent(context, metadata)

    fun upgradeIntent(context: Context, metadata: AppUserMetadata?) = createUpgradeIntent(context, metadata)

    /**
     * Records a purchase on the metadata and saves it. A restore (isPurchase false) records an
     * Ultimate purchase not recorded yet and nothing else, so it never renews a classic pass.
     */
    fun setPurchase(context: Context, metadata: AppUserMetadata, sku: String, tier: PremiumTier, isPurchase: Boolean, date: Date) {
        if (!isPurchase && (tier != PremiumTier.ULTIMATE || metadata.premiumPurchaseDate != null)) {
            return
        }
        when (tier) {
            PremiumTier.ULTIMATE -> {
                metadata.didPurchasePremium = true
                metadata.premiumPurchaseDate = date
                metadata.licenseExpirationDate = null
                if (sku == BillingManager.bridgeSku(context)) {
                    metadata.bridgePurchaseDate = date
                }
            }
            PremiumTier.CLASSIC -> {
                metadata.didPurchaseClassic = true
                metadata.classicPurchaseDate = date
                metadata.licenseExpirationDate = Calendar.getInstance().apply {
                    time = date
                    add(Calendar.MONTH, CLASSIC_ACCESS_MONTHS)
                }.time
            }
            PremiumTier.FREE -> return
        }
        ParseSync.save("UserAppMetadata", metadata)
    }
}
