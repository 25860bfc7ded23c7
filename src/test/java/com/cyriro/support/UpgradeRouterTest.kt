/*
 * Checks how UpgradeRouter derives the premium tier from the session's user metadata, and how
 * setPurchase records a purchase. Each case installs metadata on SessionManager and reads
 * UpgradeRouter.premiumStatus.
 */
package com.cyriro.support

import android.Manifest
import com.cyriro.billing.BillingManager
import com.cyriro.billing.PremiumTier
import com.cyriro.exam.AppUserMetadata
import com.cyriro.exam.SessionManager
import com.parse.ParseUser
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class UpgradeRouterTest {

    private val app = RuntimeEnvironment.getApplication()

    // Far enough from now that the server's clock and this one cannot disagree about them.
    private fun daysFromNow(days: Int) = Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(days.toLong()))

    /**
     * Installs fresh metadata built by setup on the session and returns the tier read from it.
     */
    private fun tierOf(setup: AppUserMetadata.() -> Unit): PremiumTier {
        SessionManager.setUserAppMetadata(AppUserMetadata().apply(setup))
        return UpgradeRouter.premiumStatus
    }

    @Test
    fun tierComesFromRecordedPurchasesUntilTheLicenceExpires() {
        // No purchase recorded gives FREE.
        assertEquals(PremiumTier.FREE, tierOf { })
        assertEquals(PremiumTier.CLASSIC, tierOf {
            classicPurchaseDate = daysFromNow(-10)
            licenseExpirationDate = daysFromNow(50)
        })
        // A premium purchase with no expiry date set gives ULTIMATE.
        assertEquals(PremiumTier.ULTIMATE, tierOf { premiumPurchaseDate = daysFromNow(-10) })
        // Once the licence has expired, both purchases together still give FREE, so the expiry
        // outranks the premium purchase.
        assertEquals(PremiumTier.FREE, tierOf {
            classicPurchaseDate = daysFromNow(-70)
            premiumPurchaseDate = daysFromNow(-70)
            licenseExpirationDate = daysFromNow(-10)
        })
    }

    @Test
    fun setPurchaseRecordsAClassicPassOnTheSessionMetadata() {
        // Parse checks this manifest permission before saving; Robolectric grants none by itself.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        // A fresh anonymous user: earlier tests may have left a paid one signed in.
        ParseUser.logOut()
        // Clears the session's cached user and metadata so the calls below fetch or create new
        // ones.
        SessionManager.setCurrentUser(null)
        SessionManager.setUserAppMetadata(null)
        val user = SessionManager.getUserOrFetch().blockingGet()
        val metadata = SessionManager.getUserAppMetadataOrCreate(user).blockingGet()
        val bought = daysFromNow(-1)

        // true records a new purchase; the last test passes false, which restores one.
        UpgradeRouter.setPurchase(app, metadata, BillingManager.classicSku(app), PremiumTier.CLASSIC, true, bought)

        assertEquals(PremiumTier.CLASSIC, UpgradeRouter.premiumStatus)
        assertEquals(bought, metadata.classicPurchaseDate)
        val twoMonthsLater = Calendar.getInstance().apply { time = bought; add(Calendar.MONTH, 2) }.time
        // The licence runs two calendar months from the purchase date.
        assertEquals(twoMonthsLater, metadata.licenseExpirationDate)
    }

    @Test
    fun restoringAClassicPassGrantsNothing() {
        val metadata = AppUserMetadata()
        SessionManager.setUserAppMetadata(metadata)

        // With false the purchase is only restored, and the tier stays FREE.
        UpgradeRouter.setPurchase(app, metadata, BillingManager.classicSku(app), PremiumTier.CLASSIC, false, Date())

        assertEquals(PremiumTier.FREE, UpgradeRouter.premiumStatus)
    }
}
