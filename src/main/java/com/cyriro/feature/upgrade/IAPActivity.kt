/*
 * Runs one store billing operation, chosen by the launching intent, behind a progress dialog, then
 * closes itself. onViewCreated gets a BillingService and connects with a callback whose onReady
 * dispatches on mode. A completed purchase flows through purchaseSku into processPurchase and
 * returnWithSuccess, while a restore arrives in onOwnedSkus, which sets a result code.
 * processPurchase logs analytics, resets account reminders for anonymous users and records the
 * purchase through UpgradeRouter. Each callback path ends in finish, and the dialog's dismiss
 * listener also calls finish, so finish can be entered twice.
 */
package com.cyriro.feature.upgrade

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import timber.log.Timber
import com.cyriro.R
import com.cyriro.analytics.EventTracker
import com.cyriro.base.BaseActivity
import com.cyriro.billing.BillingCallback
import com.cyriro.billing.BillingManager
import com.cyriro.billing.BillingService
import com.cyriro.billing.PremiumTier
import com.cyriro.exam.ServerTimeCache
import com.cyriro.extensions.isAnonymous
import com.cyriro.extensions.setNewTaskFlags
import com.cyriro.loading.LoadingDialog
import com.cyriro.scheduling.CreateAccountReminderJob
import com.cyriro.state.UpgradeCompletedEvent
import com.cyriro.support.UpgradeRouter
import com.cyriro.ui.Dialogs
import org.greenrobot.eventbus.EventBus
import java.util.Date

class IAPActivity : BaseActivity() {

    companion object {

        /**
         * Only mode 0 is checked for a sku; other modes accept null, which is stored as a null
         * extra.
         */
        fun createIntent(context: Context,
                         upgradeMode: UpgradeMode,
                         mode: Int,
                         sku: String? = null): Intent =
                Intent(context, IAPActivity::class.java).apply {
                    putExtra("mode", mode)
                    putExtra("upgradeMode", upgradeMode)

                    // Mode 0 starts a purchase and needs a sku
                    if (mode == 0 && sku == null) {
                        throw IllegalStateException("You must pass a sku")
                    }

                    putExtra("sku", sku)
                }
    }

    /**
     * The lazy delegates read the extras on first access, which happens only after the activity
     * has its intent.
     */
    private val mode: Int by lazy(LazyThreadSafetyMode.NONE) { intent.extras.get("mode") as Int }
    /**
     * A null extra makes this cast throw on first access, so only the branches that purchase read
     * it.
     */
    private val sku: String by lazy(LazyThreadSafetyMode.NONE) { intent.extras.get("sku") as String }
    private val upgradeMode: UpgradeMode by lazy(LazyThreadSafetyMode.NONE) { intent.extras.get("upgradeMode") as UpgradeMode }

    private var billing: BillingService? = null
    private var dialog: LoadingDialog? = null

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.activity_iap, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A null service means none is available for this installation, so the activity closes
        // before connecting or showing the dialog.
        billing = BillingManager.getBillingService(this)

        if (billing == null) {
            Toast.makeText(this, "Unknown installation source", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        billing?.connect(object : BillingCallback {
            override fun onReady() {
                Timber.d("onReady with mode " + mode)

                // A mode outside 0 to 2 starts nothing, and the dialog stays up until it is
                // dismissed.
                when (mode) {
                    // purchase
                    0 -> {
                        billing?.purchase(sku)
                    }
                    // restore
                    1 -> {
                        billing?.restore()
                    }
                    // force unlock: the chosen sku, sold through the store like any purchase
                    2 -> {
                        billing?.purchase(sku)
                    }
                }
            }

            override fun onQueryError(error: Throwable?) {}

            override fun onPricesLoaded(skuPriceMap: HashMap<String, String>) {}

            override fun onPurchased(sku: String, date: Date) {
                Timber.d("onPurchased")

                // The date from the callback is not passed on; the purchase is recorded with the
                // current device time.
                billing?.fulfill(true)
                purchaseSku(sku, Date())
            }

            override fun onOwnedSkus(skus: List<String>) {
                Timber.d("onOwnedSkus")

                dialog?.dismiss()

                // Any of three skus counts as premium. Example: an owned list holding only the
                // bridge sku is recorded as premiumSku with ULTIMATE and isPurchase false, so
                // processPurchase takes neither the bridge branch nor logPurchase.
                val hasPremium = skus.contains(BillingManager.premiumSku(this@IAPActivity)) ||
                        skus.contains(BillingManager.premiumOfferSku(this@IAPActivity)) ||
                        skus.contains(BillingManager.bridgeSku(this@IAPActivity))
                val hasClassic = skus.contains(BillingManager.classicSku(this@IAPActivity))

                // Result codes: 10 restored, 12 nothing owned but classic, 11 nothing owned
                when {
                    hasPremium -> {
                        processPurchase(BillingManager.premiumSku(this@IAPActivity),
                                PremiumTier.ULTIMATE, false, Date())
                        // The result is set before returnWithSuccess, which finishes the activity
                        // itself, so finish is then called once more.
                        setResult(10)
                        returnWithSuccess(false)
                        finish()
                    }
                    // Classic is reported only when none of the premium skus is owned.
                    hasClassic -> {
                        setResult(12)
                        finish()
                    }
                    else -> {
                        setResult(11)
                        finish()
                    }
                }
            }

            override fun onError(error: Throwable?) {
                handleError(error)
            }

            override fun onDisconnected() {
                // Passing null logs the event but skips the toast, so a disconnect closes the
                // screen silently.
                handleError(null)
            }

            override fun onRestoreError(error: Throwable?) {
                handleError(error)
            }
        })

        dialog = Dialogs.showProgress(this)
        // Dismissing the dialog, including by the user, ends the whole flow.
        dialog?.setOnDismissListener { finish() }
    }

    private fun processPurchase(sku: String, tier: PremiumTier, isPurchase: Boolean, date: Date) {
        if (sku == BillingManager.bridgeSku(this)) {
            EventTracker.logBridgeUpgrade()

            // Example: an expiration date earlier than the cached server time also logs the
            // downgrade flow; a null date logs only the bridge upgrade.
            val expirationDate = userAppMetadata.licenseExpirationDate

            if (expirationDate != null && expirationDate.before(ServerTimeCache.getServerTime())) {
                EventTracker.logDowngradeFlow()
            }
        } else {
            EventTracker.logUpgrade(upgradeMode, tier)
        }

        // Existing reminders are cancelled first so repeated upgrades do not stack duplicate jobs.
        if (currentUser.isAnonymous()) {
            CreateAccountReminderJob.cancelAll()
            CreateAccountReminderJob.schedule(1)
            CreateAccountReminderJob.schedule(7)
        }

        // isPurchase separates a new purchase from a restore; only a purchase is logged at the
        // end.
        UpgradeRouter.setPurchase(this, userAppMetadata, sku, tier, isPurchase, date)

        if (isPurchase) {
            EventTracker.logPurchase(tier)
        }
    }

    override fun finish() {
        // Dismissing triggers the listener, which re-enters finish.
        dialog?.dismiss()
        super.finish()
        overridePendingTransition(R.anim.do_nothing, R.anim.fade_out)
    }

    private fun purchaseSku(sku: String, billingTimestamp: Date) {
        // The tier comes from the sku, so the bought product decides the tier passed to
        // UpgradeRouter and analytics.
        val tier = BillingManager.tierForSku(this, sku)

        processPurchase(sku, tier, true, billingTimestamp)
        returnWithSuccess(true)
    }

    private fun handleError(error: Throwable?) {
        Timber.e(error)

        if (error != null) {
            showMessage("Unable to connect to the store", Toast.LENGTH_LONG)
        }

        finish()
    }

    private fun returnWithSuccess(isPurchase: Boolean) {
        // The event is posted before the success screen starts, so listeners see the upgrade
        // before this activity closes.
        EventBus.getDefault().post(UpgradeCompletedEvent())

        val intent = UpgradeSuccessActivity.Launcher.createIntent(this, isPurchase)
        intent.setNewTaskFlags()
        startActivity(intent)

        finish()
    }
}
