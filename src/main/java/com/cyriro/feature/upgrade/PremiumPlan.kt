/*
 * Defines the three fixed plan tiers as shared instances, each with a numeric level, a display
 * name and an ordered perk list, and maps billing tiers or levels back to them. Level 0 is
 * Ultimate, 1 is Classic and 2 is Free; forLevel and the fragment's type argument both rely on
 * this numbering, so they must change together.
 */
package com.cyriro.feature.upgrade

import com.cyriro.billing.PremiumTier
import com.cyriro.support.UpgradeRouter

class PremiumPlan(
    val level: Int,
    val name: String,
    val perks: List<Perk>
) {


    /**
     * The plans are built once, when the companion is first used, so every lookup returns the same
     * instance.
     */
    companion object PlanLookup {
        val ultimatePlan = PremiumPlan(
            level = 0,
            name = "Ultimate",
            perks = listOf(
                Perk("Study Specific Subjects"),
                Perk("Mobile & Web Access"),
                Perk("Create Larger Exams"),
                Perk("Endless Question of the Day"),
                Perk(
                    title = "Pass Guarantee",
                    description = "Study hard, get results.",
                    message = "Attempt all of the practice questions in the Ultimate plan to be eligible for our Pass Guarantee.\nWe’ll completely refund or reimburse your purchase if you fail your exam.  Visit our help center in the Settings menu for more info."
                )
            )
        )
        val classicPlan = PremiumPlan(
            level = 1,
            name = "Classic",
            perks = listOf(
                Perk("Study Specific Subjects"),
                Perk("Mobile & Web Access"),
                Perk("Create Larger Exams"),
                Perk("Question of the Day Access")
            )
        )
        /**
         * Free perks are the only ones built with checked = false.
         */
        val freePlan = PremiumPlan(
            level = 2,
            name = "Free",
            perks = listOf(
                Perk("Take Quick Exams", checked = false),
                Perk("Try Question of the Day", checked = false)
            )
        )

        fun forStatus(premiumStatus: PremiumTier) = when (premiumStatus) {
            PremiumTier.ULTIMATE -> ultimatePlan
            PremiumTier.CLASSIC -> classicPlan
            PremiumTier.FREE -> freePlan
        }

        /**
         * A level outside 0..2 throws; for example, forLevel(3) fails instead of falling back to
         * Free.
         */
        fun forLevel(level: Int) = when (level) {
            0 -> ultimatePlan
            1 -> classicPlan
            2 -> freePlan
            else -> throw RuntimeException("What is this")
        }

        fun free() = freePlan
        fun classic() = classicPlan
        fun ultimate() = ultimatePlan
        /**
         * Reads the router's premium status on each call, so the result follows later tier
         * changes.
         */
        fun current() = forStatus(UpgradeRouter.premiumStatus)
    }

    override fun toString(): String {
        return name
    }
}
