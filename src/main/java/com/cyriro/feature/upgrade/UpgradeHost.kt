/*
 * Lets a plan card forward selection, continue, purchase and count requests to its host.
 */
package com.cyriro.feature.upgrade

import com.cyriro.model.PlanQuestionCounts

interface UpgradeHost {
    fun selectPlan(plan: PremiumPlan)
    fun onContinue()
    fun purchaseClassic()
    fun purchaseUltimate()
    fun getCounts(): PlanQuestionCounts?
}
