/*
 * Shows one plan tier in a bottom sheet, chosen by the integer type argument, with a perk list,
 * tier-specific styling, a purchase button and a total question count. Build it through
 * newInstance, because mode and type are read lazily from arguments and both are needed in
 * onViewCreated. onViewCreated fills the static views first and then calls loadStats. loadStats
 * fetches question counts asynchronously and sums them cumulatively by tier into textQuestions.
 * The purchase button starts the upgrade screen and then closes the sheet.
 */
package com.cyriro.feature.profile

import android.graphics.Typeface
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.cyriro.R
import com.cyriro.base.BaseBottomSheetFragment
import com.cyriro.extensions.bindSingleToFragment
import com.cyriro.feature.upgrade.PerkAdapter
import com.cyriro.feature.upgrade.PremiumPlan
import com.cyriro.feature.upgrade.UpgradeMode
import com.cyriro.exam.QuestionCache
import com.cyriro.support.UpgradeRouter
import kotlinx.android.synthetic.main.bottom_sheet_dialog_fragment_premium_path.*
import timber.log.Timber
import java.text.DecimalFormat

class PremiumPathDialogFragment : BaseBottomSheetFragment() {

    /**
     * Read from arguments on first use; arguments!! throws if the fragment was created without
     * newInstance. The NONE mode does no locking, so the value should only be read from one
     * thread, as the lifecycle callbacks here do.
     */
    private val mode by lazy(LazyThreadSafetyMode.NONE) {
        arguments!!["mode"] as UpgradeMode
    }

    private val type by lazy(LazyThreadSafetyMode.NONE) {
        arguments!!["type"] as Int
    }

    companion object {
        /**
         * Type values 0, 1 and 2 are handled in both onViewCreated and loadStats. Any other value
         * keeps the layout's default styling and never sets a count.
         */
        fun newInstance(type: Int, mode: UpgradeMode): PremiumPathDialogFragment {
            val args = Bundle()
            args.putInt("type", type)
            args.putSerializable("mode", mode)
            val fragment = PremiumPathDialogFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View? {
        return inflater.inflate(R.layout.bottom_sheet_dialog_fragment_premium_path, group, false)
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        val plan = PremiumPlan.forLevel(type)
        val adapter = PerkAdapter(plan, mode)
        adapter.addAll(plan.perks)
        list.adapter = adapter
        textType.text = plan.name
        when (type) {
            0 -> {
                textAccess.text = "Unlimited Access"
                imageMedal.setImageResource(R.drawable.trophy)
                banner.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.blue))
                // Tier 0 is the top tier, so it gets no purchase button and its click listener is
                // never reachable.
                buttonPurchase.visibility = View.GONE
            }
            1 -> {
                textAccess.text = "2-Month Access Pass"
                imageMedal.setImageResource(R.drawable.medal_silver)
                banner.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.booger))
                textUpsell.visibility = View.VISIBLE
                val upsell = SpannableStringBuilder().apply {
                    append("Unlock ")
                    // start and end come from length before and after each append, so the bold
                    // span covers exactly the appended words: "Unlock " gives 7 and "unlimited
                    // access " ends at 24, so characters 7 to 24 are bold.
                    var start = length
                    append("unlimited access ")
                    var end = length
                    setSpan(StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    append("and\neven more ")
                    start = length
                    append("questions")
                    end = length
                    setSpan(StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }
                // Copies the builder into an immutable SpannedString, so the view's text cannot be
                // changed through the builder.
                textUpsell.text = SpannedString(upsell)
                buttonPurchase.text = "Discover Ultimate"
            }
            2 -> {
                textAccess.visibility = View.GONE
                textType.setTextColor(ContextCompat.getColor(requireContext(), R.color.slate))
                imageMedal.setImageResource(R.drawable.medal)
                banner.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.card_grey))
                buttonPurchase.text = "Explore Premium Plans"
            }
        }
        buttonPurchase.setOnClickListener {
            startActivity(
                UpgradeRouter.upgradeIntent(requireContext(),
                    baseActivity().userAppMetadata))
            // Dismissed after startActivity, so the sheet is gone when the user returns from the
            // upgrade screen.
            dismiss()
        }
        loadStats()
    }

    private fun showQuestionCount(count: Int) {
        // Groups thousands with the default locale's separator, so 12345 shows as 12,345 in an
        // English locale.
        val formatter = DecimalFormat("#,###")
        textQuestions.text = formatter.format(count)
    }

    private fun loadStats() {
        QuestionCache.getQuestionCounts()
            .bindSingleToFragment(this)
            .subscribe({
                // Counts are cumulative by tier. With ultimate 100, classic 200 and free 50, tier
                // 0 shows 350, tier 1 shows 250 and tier 2 shows 50. On error the failure is only
                // logged and textQuestions keeps its layout text.
                when (type) {
                    0 -> showQuestionCount(it.ultimateCount + it.classicCount + it.freeCount)
                    1 -> showQuestionCount(it.classicCount + it.freeCount)
                    2 -> showQuestionCount(it.freeCount)
                }
            }, { Timber.e(it) })
    }

}
