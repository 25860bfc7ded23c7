package com.cyriro.feature.upgrade

import com.cyriro.model.QuestionCounts2

/**
 * Implemented by the parent fragment or by the hosting context. UpgradeFragment throws on attach
 * otherwise.
 */
interface UpgradeHost {
    fun selectPlan(plan: PremiumPlan)
    fun onContinue()
    fun purchaseClassic()
    fun purchaseUltimate()
    fun getCounts(): QuestionCounts2?
}
