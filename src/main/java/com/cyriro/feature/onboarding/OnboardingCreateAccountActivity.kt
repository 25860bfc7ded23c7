/*
 * Runs the onboarding pager for a new account, whose pages call back into this activity through
 * OnboardingHost to save the first name and the study-time choice and to move forward. Each page
 * change animates a progress bar, and the skip button logs which page was skipped before
 * advancing. Advancing past the last page, or pressing back, leaves for the dashboard. Leaving,
 * whether to the dashboard or to the upgrade screen, first runs the version update check behind a
 * progress dialog, and only then starts the target and finishes this activity.
 */
package com.cyriro.feature.onboarding

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.commit451.teleprinter.Teleprinter
import com.cyriro.R
import com.cyriro.analytics.EventTracker
import com.cyriro.base.BaseActivity
import com.cyriro.billing.PremiumTier
import com.cyriro.exam.SessionManager
import com.cyriro.extensions.animateProgress
import com.cyriro.extensions.setNewTaskFlags
import com.cyriro.extensions.setOnPageSelectedListener
import com.cyriro.feature.dashboard.DashboardActivity
import com.cyriro.feature.upgrade.UpgradeMode
import com.cyriro.support.UpgradeRouter
import com.cyriro.ui.Dialogs
import com.cyriro.update.VersionUpdater
import kotlinx.android.synthetic.main.activity_onboarding_create_account.*

class OnboardingCreateAccountActivity : BaseActivity(), OnboardingHost {

    companion object {

        fun createIntent(context: Context) = Intent(context, OnboardingCreateAccountActivity::class.java)

    }

    private fun launchAfterUpdateCheck(intent: Intent) {
        // The dialog is handed to the update check, and the target starts only in its callback;
        // finish follows startActivity, so this screen is not left on the back stack.
        val dialog = Dialogs.showProgress(this)
        VersionUpdater.checkForUpdates(this, dialog) {
            startActivity(intent)
            finish()
        }
    }

    private fun updateProgress(page: Int) {
        // Float division. With 3 pages, page 0 gives 1 / 3 * 100 = 33 and page 2 gives 100; with 2
        // pages the steps are 50 and 100. A missing adapter counts as 1 page.
        val max = (viewPager.adapter?.count ?: 1).toFloat()
        val percent = ((page + 1) / max * 100).toInt()
        progress.animateProgress(percent)
    }

    private fun openDashboard() {
        val intent = DashboardActivity.createIntent(this)
        intent.setNewTaskFlags()
        launchAfterUpdateCheck(intent)
    }

    private lateinit var adapter: OnboardingPagerAdapter
    private lateinit var teleprinter: Teleprinter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.activity_onboarding_create_account, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        teleprinter = Teleprinter(this)
        // Only free-tier users get the third, current-plan page, which the adapter adds when this
        // flag is true.
        val includeCurrentPlan = UpgradeRouter.premiumStatus == PremiumTier.FREE
        adapter = OnboardingPagerAdapter(supportFragmentManager, includeCurrentPlan)

        viewPager.adapter = adapter
        viewPager.setOnPageSelectedListener { page -> updateProgress(page) }
        buttonSkip.setOnClickListener {
            // Positions map to the adapter's name, study-time and current-plan pages.
            when (viewPager.currentItem) {
                0 -> EventTracker.logSkipFirstName()
                1 -> EventTracker.logSkipStudyPreference()
                2 -> EventTracker.logSkipCurrentPlan()
            }
            navigateNext()
        }
        updateProgress(0)
    }

    override fun setStudyTime(studyTime: TimeOfDay) {
        with(userAppMetadata()) {
            // Mutates the metadata object in place and then pins that same object.
            studyNotificationTime = studyTime.randomMillisOfDay()
            studyTimePreference = studyTime.id
            localPushTimeOfDay = 1
            shouldPushDay1 = true
            pushTime = studyNotificationTime.toInt()
        }
        SessionManager.pinUserAppMetadata(userAppMetadata())
    }

    override fun saveFirstName(name: String) {
        currentUser().firstName = name
        SessionManager.saveUser(currentUser())
    }

    override fun navigateNext() {
        teleprinter.hideKeyboard()
        // With 3 pages, currentItem 2 opens the dashboard, while 0 or 1 scrolls smoothly to the
        // next page.
        if (viewPager.currentItem == (viewPager.adapter?.count ?: 0) - 1) {
            openDashboard()
        } else {
            viewPager.setCurrentItem(viewPager.currentItem + 1, true)
        }
    }

    override fun navigatePremium() {
        val intent = UpgradeRouter.createUpgradeIntent(this, userAppMetadata(), UpgradeMode.ONBOARDING)
        intent.setNewTaskFlags()

        launchAfterUpdateCheck(intent)
    }

    // Back never returns to the previous page; it always ends onboarding by going to the
    // dashboard.
    override fun onBackPressed() {
        openDashboard()
    }

}
