/*
 * Shows a pager of plan cards and sends purchase, restore and skip actions either to IAPActivity
 * or on to the next screen. onViewCreated gets a billing service and connects it, so product
 * prices are posted as a PriceList. It then sets the buttons by mode, builds the pager once
 * question metrics arrive, and starts loading question counts. Plans the user pages to are
 * collected in shownPaths, which finish reports in UPGRADE mode. proceed is the shared exit for
 * skip, continue, missing billing and a successful restore.
 */
package com.cyriro.feature.upgrade

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.cyriro.R
import com.cyriro.analytics.EventTracker
import com.cyriro.base.BaseActivity
import com.cyriro.billing.BillingManager
import com.cyriro.billing.BillingService
import com.cyriro.billing.DefaultBillingCallback
import com.cyriro.exam.QuestionCache
import com.cyriro.exam.QuestionMetricsCache
import com.cyriro.extensions.bindSingleToActivity
import com.cyriro.extensions.setNewTaskFlags
import com.cyriro.extensions.setOnPageSelectedListener
import com.cyriro.extensions.startActivityForResultWithFade
import com.cyriro.feature.dashboard.DashboardActivity
import com.cyriro.feature.onboarding.PremiumPlanPagerAdapter
import com.cyriro.model.PlanQuestionCounts
import com.cyriro.state.PriceList
import com.cyriro.state.QuestionCountState
import com.cyriro.support.CardPagerBinder
import com.cyriro.support.EventBusRegistry
import timber.log.Timber
import kotlinx.android.synthetic.main.activity_upgrade.*

class UpgradeActivity : BaseActivity(), UpgradeHost {

	companion object {
		/**
		 * This is the only shown way to fill the "mode" extra that the lazy mode property reads.
		 */
		fun createIntent(context: Context, mode: UpgradeMode): Intent {
			return Intent(context, UpgradeActivity::class.java).apply {
				putExtra("mode", mode)
			}
		}
	}

	// This is read on first use without locking, and the !! throws if the activity was started
	// without any extras.
	private val mode by lazy(LazyThreadSafetyMode.NONE) {
		intent.extras!!["mode"] as UpgradeMode
	}

	// This stays null when BillingManager supplies no service for this installation.
	private var billingService: BillingService? = null

	// Stays null until loadQuestionCounts completes, so getCounts can return null.
	private var questionCounts: PlanQuestionCounts? = null

	private fun loadQuestionCounts() {
		QuestionCache.getQuestionCounts()
				.bindSingleToActivity(this)
				.subscribe({ stats ->
					questionCounts = stats
					EventBusRegistry.post(QuestionCountState(stats))
				}) { throwable -> Timber.e(throwable) }
	}

	// This is assigned only after the metrics Single succeeds, so calling selectPlan before then
	// throws UninitializedPropertyAccessException.
	private lateinit var adapter: PremiumPlanPagerAdapter

	// In ONBOARDING mode finish runs before the dashboard starts; because the overridden finish
	// logs only in UPGRADE mode, this path reports nothing.
	private fun proceed() {
		when (mode) {
			UpgradeMode.ONBOARDING -> {
				val intent = DashboardActivity.createIntent(this)
				// The new-task flags let the dashboard start a fresh task instead of stacking on
				// the onboarding screens.
				intent.setNewTaskFlags()
				finish()
				startActivity(intent)
			}
			else -> onBackPressed()
		}
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		return inflater.inflate(R.layout.activity_upgrade, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		buttonSkip.setOnClickListener {
			EventTracker.logSkipChooseYourPath()
			proceed()
		}

		billingService = BillingManager.getBillingService(this)
		// Without a billing service the screen leaves at once; the return skips mode buttons,
		// pager setup and loadQuestionCounts.
		if (billingService == null) {
			Toast.makeText(this, "Unknown installation source", Toast.LENGTH_SHORT).show()
			proceed()
			return
		}

		billingService?.connect(object : DefaultBillingCallback() {
			// Products are queried only after the connection reports ready; prices then reach
			// listeners through EventBusRegistry as a PriceList.
			override fun onReady() {
				super.onReady()

				val skus = listOf(BillingManager.classicSku(this@UpgradeActivity),
						BillingManager.premiumSku(this@UpgradeActivity))
				billingService?.queryProducts(skus)
			}

			override fun onPricesLoaded(skuPriceMap: HashMap<String, String>) {
				super.onPricesLoaded(skuPriceMap)

				EventBusRegistry.post(PriceList(skuPriceMap))
			}
		})

		// Any other mode keeps the visibilities from the layout.
		when (mode) {
			UpgradeMode.ONBOARDING -> {
				buttonRestore.visibility = View.GONE
				buttonSkip.visibility = View.VISIBLE
				buttonClose.visibility = View.GONE
			}
			UpgradeMode.UPGRADE -> {
				buttonRestore.visibility = View.VISIBLE
				buttonSkip.visibility = View.GONE
				buttonClose.visibility = View.VISIBLE
			}
			else -> Unit
		}

		buttonRestore.setOnClickListener {
			// The restore flow shares request code 0 with the purchases, so its outcome arrives
			// through the same result codes.
			val intent = IAPActivity.createIntent(this, mode, 1)
			startActivityForResultWithFade(intent, 0)
		}

		QuestionMetricsCache.getQuestionMetrics()
				.bindSingleToActivity(this)
				.subscribe({ metrics ->
					val paths = mutableListOf<PremiumPlan>()
					paths.add(PremiumPlan.free())
					// The classic card appears only when some metric is classic; when none is, the
					// pager holds two pages, free then ultimate.
					if (metrics.values.any { it.isClassic }) {
						paths.add(PremiumPlan.classic())
					}
					paths.add(PremiumPlan.ultimate())

					adapter = PremiumPlanPagerAdapter(this, supportFragmentManager, paths, mode)
					CardPagerBinder(viewPager, adapter)
					// With at most three cards, a limit of 3 keeps every card's fragment alive
					// while swiping.
					viewPager.offscreenPageLimit = 3
					viewPager.adapter = adapter
					viewPager.setOnPageSelectedListener {
						// Only pages reached through a selection event are recorded; the first
						// page is covered by seeding shownPaths with free.
						shownPaths.add(adapter.getPathAt(it))
					}
					pageIndicator.setViewPager(viewPager)
				}) { throwable -> Timber.e(throwable) }

		buttonClose.setOnClickListener { onBackPressed() }
		// The button is hidden here. Its dialog maps the chosen position back into plans to get
		// the sku, and it starts IAPActivity without waiting for a result.
		buttonForce.visibility = View.GONE
		buttonForce.setOnClickListener {
			val plans = listOf(PremiumPlan.free(), PremiumPlan.classic())
			MaterialDialog.Builder(this)
					.title("Choose path to force unlock")
					.items(plans)
					.itemsCallback { dialog, itemView, position, text ->
						val sku = BillingManager.skuFor(this, plans[position])
						val intent = IAPActivity.createIntent(this, mode, 2, sku)
						startActivity(intent)
					}
					.show()
		}

		loadQuestionCounts()
	}

	override fun selectPlan(path: PremiumPlan) {
		// This depends on adapter, so it only works after the pager has been built.
		val position = adapter.positionOf(path)
		viewPager.setCurrentItem(position, true)
	}

	// This set starts with free, so free counts as viewed even if the user never swipes.
	private val shownPaths = mutableSetOf(PremiumPlan.free())

	override fun finish() {
		// Set membership relies on PremiumPlan equality, since each factory call may build a new
		// instance.
		if (mode == UpgradeMode.UPGRADE) {
			val viewedUltimate = shownPaths.contains(PremiumPlan.ultimate())
			val viewedClassic = shownPaths.contains(PremiumPlan.classic())
			val viewedFree = shownPaths.contains(PremiumPlan.free())
			Timber.d("Upgrade viewed: free viewed? $viewedFree. classic viewed? $viewedClassic. ultimate viewed? $viewedUltimate")
			EventTracker.logUpgradeScreenSeen(viewedFree, viewedClassic, viewedUltimate)
		}
		super.finish()
	}

	override fun getCounts(): PlanQuestionCounts? {
		return questionCounts
	}

	override fun onContinue() = proceed()

	private fun showSuccess(text: String) = showMessage(text)

	private fun showInfo(text: String) = showMessage(text)

	override fun purchaseClassic() {
		// Both purchases pass 0 as the third argument and request code 0, so their outcomes are
		// handled by the branch in onActivityResult.
		val intent = IAPActivity.createIntent(this, mode, 0, BillingManager.classicSku(this))
		startActivityForResultWithFade(intent, 0)
	}

	override fun purchaseUltimate() {
		val intent = IAPActivity.createIntent(this, mode, 0, BillingManager.premiumSku(this))
		startActivityForResultWithFade(intent, 0)
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		// Request code 0 is used for every IAPActivity launch from this screen
		when (requestCode) {
			0 -> {
				when (resultCode) {
					// Only a restore result of 10 proceeds; 11 and 12 just inform, and any other
					// result code is ignored.
					10 -> {
						showSuccess("Purchases restored")
						proceed()
					}
					11 -> {
						showInfo("No purchases found")
					}
					12 -> {
						showInfo("Your classic access has already been applied")
					}
				}
			}
		}
	}
}
