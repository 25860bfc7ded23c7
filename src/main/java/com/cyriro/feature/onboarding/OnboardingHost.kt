/*
 * Callbacks the onboarding screens use to save answers and move between steps.
 */
package com.cyriro.feature.onboarding

interface OnboardingHost {
    fun saveFirstName(name: String)
    fun setStudyTime(time: TimeOfDay)
    fun navigateNext()
    fun navigatePremium()
}
