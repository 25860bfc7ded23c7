/*
 * Base for onboarding pages that finds their OnboardingHost when attached. It prefers the parent
 * fragment over the activity context and throws IllegalStateException if neither implements the
 * interface, so host is set before any later lifecycle call uses it.
 */
package com.cyriro.feature.onboarding

import android.content.Context
import com.cyriro.base.BaseFragment

open class OnboardingFragment : BaseFragment() {

    lateinit var host: OnboardingHost

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        if (parentFragment is OnboardingHost) {
            host = parentFragment as OnboardingHost
        } else if (this.context is OnboardingHost) {
            host = this.context as OnboardingHost
        } else {
            throw IllegalStateException("${javaClass.simpleName} must be attached to a parent that implements the class passed in onAttach")
        }
    }

}
