/*
 * Shows one plan card whose tier comes from the "type" argument, which uses the same numbering as
 * PremiumPlan levels. It styles the card and hides purchase controls according to that tier and
 * the user's current premium status. User actions go to the UpgradeHost found in onAttach. Price
 * and question-count updates arrive as event bus posts between registration at the end of
 * onViewCreated and unregistration in onDestroyView. Initial counts are pulled from the host.
 */
package com.cyriro.feature.upgrade

import android.content.Context
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.CardView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.commit451.adapterlayout.AdapterLinearLayout
import com.commit451.easel.Easel
import com.cyriro.R
import com.cyriro.analytics.EventTracker
import com.cyriro.base.BaseFragment
import com.cyriro.billing.BillingManager
import com.cyriro.billing.PremiumTier
import com.cyriro.model.PlanQuestionCounts
import com.cyriro.state.PriceList
import com.cyriro.state.QuestionCountState
import com.cyriro.support.EventBusRegistry
import com.cyriro.support.UpgradeRouter
import org.greenrobot.eventbus.Subscribe
import java.text.DecimalFormat

class UpgradeFragment : BaseFragment() {
    /**
     * Set in onAttach; any use before attach throws because it is lateinit.
     */
    private lateinit var host: UpgradeHost
    /**
     * Read lazily from the arguments without synchronization; missing arguments throw, so the
     * fragment must be created through newInstance.
     */
    val type: Int by lazy(LazyThreadSafetyMode.NONE) { (arguments!!.get("type") as Number).toInt() }
    val mode: UpgradeMode by lazy(LazyThreadSafetyMode.NONE) { arguments!!.get("upgradeMode") as UpgradeMode }
    /**
     * Resolved on first use; a type outside 0..2 makes forLevel throw here, during onViewCreated.
     */
    private val path: PremiumPlan by lazy { PremiumPlan.forLevel(type) }

    /**
     * Looks the card up on every read, so it only works while the view exists.
     */
    val cardView: CardView
        get() = requireView().findViewById<CardView>(R.id.root)

    companion object FragmentFactory {
        fun newInstance(type: Int, mode: UpgradeMode): UpgradeFragment {
            val f = UpgradeFragment()
            val bundle = Bundle()
            bundle.putInt("type", type)
            bundle.putSerializable("upgradeMode", mode)
            f.arguments = bundle
            return f
        }
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // A parent fragment that implements UpgradeHost takes precedence over the context; if
        // neither implements it, attaching fails.
        if (parentFragment != null && parentFragment is UpgradeHost) {
            host = parentFragment as UpgradeHost
        } else if (getContext() is UpgradeHost) {
            host = getContext() as UpgradeHost
        } else {
            throw IllegalStateException("${this::class.java.simpleName} must be attached to a parent that implements the class passed in onAttach")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_premium_path, container, false)
    }

    /**
     * Unregisters before the view goes away, because both subscribers call requireView and would
     * throw after this point.
     */
    override fun onDestroyView() {
        EventBusRegistry.unregister(this)
        super.onDestroyView()
    }

    @Subscribe
    fun onEvent(event: PriceList) {
        // Only the paid tiers show a price, so type 2 is ignored. A sku missing from the map gives
        // a null price.
        when (type) {
            0 -> {
                val sku = BillingManager.premiumSku(baseContext())
                val price = event.prices[sku]
                requireView().findViewById<TextView>(R.id.textPayment).text = price
            }
            1 -> {
                val sku = BillingManager.classicSku(baseContext())
                val price = event.prices[sku]
                requireView().findViewById<TextView>(R.id.textPayment).text = price
            }
        }
    }

    /**
     * Replaces the question total whenever fresh counts are posted, after the initial value taken
     * from the host.
     */
    @Subscribe
    fun onEvent(event: QuestionCountState) {
        showQuestionCounts(event.questionCounts)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Shrinks the card to 90% and lets its maximum elevation be eight times its current
        // elevation; for example, an elevation of 2 gives a maximum of 16.
        with (requireView().findViewById<CardView>(R.id.root)) {
            scaleX = 0.9f
            scaleY = 0.9f
            maxCardElevation = cardElevation * 8
        }
        // The adapter receives the plan and mode as well as the perks.
        val adapter = PerkAdapter(path, mode)
        adapter.addAll(path.perks)
        requireView().findViewById<AdapterLinearLayout>(R.id.list).adapter = adapter
        requireView().findViewById<TextView>(R.id.textType).text = path.name
        // Read once here, so a tier change after the view is built does not update the continue
        // and purchase controls.
        val existingSub = UpgradeRouter.premiumStatus
        when (type) {
            0 -> {
                requireView().findViewById<TextView>(R.id.textAccess).text = "Unlimited Access"
                requireView().findViewById<Button>(R.id.buttonPurchase).text = "Upgrade to Ultimate"
                requireView().findViewById<TextView>(R.id.textLearnWith).text = "Pass With"
                requireView().findViewById<ImageView>(R.id.imageMedal).setImageResource(R.drawable.trophy)
                requireView().findViewById<View>(R.id.banner).setBackgroundColor(ContextCompat.getColor(baseContext(), R.color.blue))
                requireView().findViewById<ImageView>(R.id.rootBestValue).visibility = View.VISIBLE
                if (existingSub == PremiumTier.CLASSIC) {
                    showContinue(path)
                }
            }
            1 -> {
                requireView().findViewById<TextView>(R.id.textAccess).text = "2-Month Access Pass"
                requireView().findViewById<Button>(R.id.buttonPurchase).text = "Upgrade to Classic"
                requireView().findViewById<TextView>(R.id.textLearnWith).text = "Learn With"
                Easel.tint(requireView().findViewById<Button>(R.id.buttonPurchase), ContextCompat.getColor(baseContext(), R.color.booger))
                requireView().findViewById<ImageView>(R.id.imageMedal).setImageResource(R.drawable.medal_silver)
                requireView().findViewById<View>(R.id.banner).setBackgroundColor(ContextCompat.getColor(baseContext(), R.color.booger))
                if (existingSub == PremiumTier.CLASSIC) {
                    showContinue(path)
                }
            }
            // The free card hides the price, access text and purchase button, and shows continue
            // only to users already on the free tier.
            2 -> {
                requireView().findViewById<TextView>(R.id.textLearnWith).text = "Study for"
                requireView().findViewById<TextView>(R.id.textAccess).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.rootPayment).visibility = View.GONE
                requireView().findViewById<Button>(R.id.buttonPurchase).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.textType).setTextColor(ContextCompat.getColor(baseContext(), R.color.slate))
                requireView().findViewById<TextView>(R.id.textLearnWith).setTextColor(ContextCompat.getColor(baseContext(), R.color.slate))
                requireView().findViewById<ImageView>(R.id.imageMedal).setImageResource(R.drawable.medal)
                requireView().findViewById<View>(R.id.banner).setBackgroundColor(ContextCompat.getColor(baseContext(), R.color.card_grey))
                if (existingSub == PremiumTier.FREE) {
                    requireView().findViewById<TextView>(R.id.buttonContinue).visibility = View.VISIBLE
                }
            }
        }

        // The free tier has no branch here, so a click does nothing for type 2, whose button is
        // hidden anyway.
        requireView().findViewById<Button>(R.id.buttonPurchase).setOnClickListener {
            when (type) {
                0 -> host.purchaseUltimate()
                1 -> host.purchaseClassic()
            }
        }

        // Logs the continue action together with the mode the card was opened in.
        requireView().findViewById<TextView>(R.id.buttonContinue).setOnClickListener {
            host.onContinue()
            EventTracker.logContinueWithFree(mode)
        }

        // Tapping anywhere on the card reports this plan to the host as the selected one.
        requireView().findViewById<CardView>(R.id.root).setOnClickListener {
            host.selectPlan(path)
        }

        // Registered only after every view above is configured, so posted events write into
        // finished views.
        EventBusRegistry.register(this)

        // A null result means the counts are not known yet; the value then comes from a later
        // QuestionCountState post.
        host.getCounts()?.let {
            showQuestionCounts(it)
        }
    }

    /**
     * Swaps the purchase controls for a continue button labelled with the plan name, for example
     * "Continue with Classic".
     */
    private fun showContinue(plan: PremiumPlan) {
        requireView().findViewById<TextView>(R.id.buttonContinue).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.buttonContinue).text = "Continue with ${plan.name}"
        requireView().findViewById<Button>(R.id.buttonPurchase).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.rootPayment).visibility = View.GONE
    }

    // Each tier also includes the questions of the tiers below it
    private fun showQuestionCounts(counts: PlanQuestionCounts) {
        // With counts of 500 Ultimate, 300 Classic and 100 Free, the Ultimate card shows 900,
        // Classic shows 400 and Free shows 100.
        when(type) {
            0 -> showQuestionCount(counts.ultimateCount + counts.classicCount + counts.freeCount)
            1 -> showQuestionCount(counts.classicCount + counts.freeCount)
            2 -> showQuestionCount(counts.freeCount)
        }
    }

    private fun showQuestionCount(count: Int) {
        // Groups digits, so 12345 becomes "12,345" using the default locale's separator.
        val formatter = DecimalFormat("#,###")
        requireView().findViewById<TextView>(R.id.textQuestions).text = formatter.format(count)
    }

}
