package com.cyriro.feature.onboarding

/**
 * Actions the onboarding pages ask their host to perform.
 */
interface OnboardingCallbacks {
    fun saveFirstName(name: String)
    fun setStudyTime(time: TimeOfDay)
    fun navigateNext()
    fun navigatePremium()
}
