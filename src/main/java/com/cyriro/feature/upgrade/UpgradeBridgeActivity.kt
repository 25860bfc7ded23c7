/*
 * Shows the upgrade offer: it fetches the bridge product's price from the billing service, lists
 * the current plan's perks and shows the total question count. Billing setup runs first and closes
 * the screen when this install has no billing service. The price arrives through the connect
 * callback, where onReady queries the sku and onPricesLoaded writes the result. The upgrade button
 * passes the same sku to IAPActivity, and both back and the close button go through exitOnBack,
 * whose result depends on the launch mode.
 */
package com.cyriro.feature.upgrade

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.commit451.adapterlayout.AdapterLinearLayout
import com.cyriro.R
import com.cyriro.base.BaseActivity
import com.cyriro.billing.BillingManager
import com.cyriro.billing.BillingService
import com.cyriro.billing.DefaultBillingCallback
import com.cyriro.exam.QuestionCache
import com.cyriro.extensions.bindSingleToActivity
import com.cyriro.extensions.setNewTaskFlags
import com.cyriro.feature.dashboard.DashboardActivity
import java.text.DecimalFormat

class UpgradeBridgeActivity : BaseActivity() {

    companion object Launcher {
        fun createIntent(context: Context, mode: UpgradeMode): Intent {
            return Intent(context, UpgradeBridgeActivity::class.java).apply{
                putExtra("mode", mode)
            }
        }
    }

    private val mode by lazy(LazyThreadSafetyMode.NONE) {
        // Read on the first back press; the extra must be set, as createIntent does, or casting
        // null throws.
        intent.extras?.get("mode") as UpgradeMode
    }
    private val sku by lazy {
        BillingManager.bridgeSku(this)
    }
    private var billingService: BillingService? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.activity_upgrade_bridge, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        billingService = BillingManager.getBillingService(this)
        if (billingService == null) {
            Toast.makeText(this, "Unknown installation source", Toast.LENGTH_SHORT).show()
            // finish does not end this method, so the return is what stops the rest of the setup.
            finish()
            return
        }
        billingService?.connect(object : DefaultBillingCallback() {
            override fun onReady() {
                super.onReady()
                billingService?.queryProducts(listOf(sku))
            }

            override fun onPricesLoaded(skuPriceMap: HashMap<String, String>) {
                super.onPricesLoaded(skuPriceMap)
                findViewById<TextView>(R.id.textPayment).text = skuPriceMap[sku]
            }
        })

        findViewById<ImageView>(R.id.buttonClose).setOnClickListener {
            onBackPressed()
        }
        // Setup perks
        val premiumPlan = PremiumPlan.current()
        val perkAdapter = PerkAdapter(premiumPlan, UpgradeMode.UPGRADE)
        perkAdapter.addAll(premiumPlan.perks)
        findViewById<AdapterLinearLayout>(R.id.list).adapter = perkAdapter
        findViewById<Button>(R.id.buttonUpgrade).setOnClickListener {
            IAPActivity.createIntent(this, UpgradeMode.UPGRADE, 0, sku).let { startActivity(it) }
        }
        loadQuestionCount()
    }

    private fun loadQuestionCount() {
        QuestionCache.getQuestionCounts()
                .bindSingleToActivity(this)
                .subscribe({
                    // Only the total is used; errors are just logged and the count text is left
                    // unchanged.
                    setQuestionCount(it.total)
                }, { timber.log.Timber.e(it) })
    }

    private fun setQuestionCount(count: Int) {
        // For example 1234567 formats as 1,234,567, using the locale's grouping separator.
        val format = DecimalFormat("#,###")
        findViewById<TextView>(R.id.textQuestions).text = format.format(count)
    }

    override fun onBackPressed() {
        exitOnBack()
    }

    private fun exitOnBack() {
        when (mode) {
            UpgradeMode.ONBOARDING -> {
                val intent = DashboardActivity.createIntent(this)
                // Onboarding launches continue to the dashboard as a new task; any other mode just
                // closes back to the caller.
                intent.setNewTaskFlags()
                finish()
                startActivity(intent)
            }
            else -> finish()
        }
    }

}
