/*
 * Walks the onboarding splash and the create-account wizard under Robolectric, starting from a
 * fresh install with a launched anonymous user. Each test builds the wizard and jumps straight to
 * one ViewPager page: page 0 takes the first name, page 1 the study time and notifications, and
 * page 2 the plan choice. The plan choice opens a content version picker dialog. Results are
 * checked on the server user, the pinned AppUserMetadata, the analytics hits, the page index and
 * the next started activity.
 */
package com.cyriro.feature.onboarding

import android.os.Looper
import android.support.design.widget.TextInputLayout
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.cyriro.AppStart
import com.cyriro.AppStart.waitFor
import com.cyriro.ParseStandIn.eventually
import com.cyriro.R
import com.cyriro.exam.AppUserMetadata
import com.cyriro.exam.SessionManager
import com.cyriro.feature.login.LoginActivity
import com.google.android.gms.analytics.GoogleAnalytics
import com.parse.ParseQuery
import com.parse.ParseUser
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {

    @Before
    fun firstLaunch() {
        AppStart.freshInstall()
        AppStart.launch()
    }

    /**
     * Runs the pending main-looper tasks, so page changes and posted work finish before views are
     * read.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun wizard(page: Int = 0): OnboardingCreateAccountActivity {
        val activity = Robolectric.buildActivity(OnboardingCreateAccountActivity::class.java).setup().get()
        // Setting currentItem jumps straight to the page, and idling afterwards lets that page's
        // views be created.
        activity.findViewById<ViewPager>(R.id.viewPager).currentItem = page
        idle()
        return activity
    }

    /** Picks a version in the content version picker: the content store holds 1.0.1 and 2.0.0. */
    private fun pickVersion(index: Int): String {
        // Waits until a dialog is showing and has a list, because the picker may appear only after
        // the versions are loaded.
        val picker = waitFor { (AppStart.latestDialog() as? MaterialDialog)?.takeIf { it.isShowing && it.recyclerView != null } }
        val list = picker.recyclerView!!
        // The list is not laid out in the test, so it is measured and laid out by hand at 1000
        // pixels wide and up to 2000 high; without this, findViewHolderForAdapterPosition finds no
        // row.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1000, 2000)
        val row = list.findViewHolderForAdapterPosition(index)!!.itemView
        row.performClick()
        // Gives the row's text, or an empty string when the row is not a TextView.
        return (row as? TextView)?.text?.toString() ?: ""
    }

    @Test
    fun splashLeadsToSignUpOrLogIn() {
        val splash = Robolectric.buildActivity(OnboardingSplashActivity::class.java).setup().get()
        splash.findViewById<View>(R.id.buttonGetStarted).performClick()
        // Get started opens sign-up in mode 0, while already-have-account opens LoginActivity in
        // mode 3.
        assertEquals(0, shadowOf(splash).nextStartedActivity.getIntExtra("mode", -1))
        splash.findViewById<View>(R.id.rootAlreadyHaveAccount).performClick()
        val intent = shadowOf(splash).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, intent.component!!.className)
        assertEquals(3, intent.getIntExtra("mode", -1))
    }

    @Test
    fun firstNameIsSavedToTheUserOnTheServer() {
        val activity = wizard()
        activity.findViewById<TextInputLayout>(R.id.textFirstName).editText!!.setText("Ada")
        activity.findViewById<View>(R.id.buttonContinue).performClick()

        // Continue moves the pager to page 1, and the name then reaches the server user later, so
        // it is polled.
        assertEquals(1, activity.findViewById<ViewPager>(R.id.viewPager).currentItem)
        val id = SessionManager.currentUser!!.objectId
        eventually { ParseUser.getQuery().get(id).getString("firstName")?.takeIf { it == "Ada" } }
    }

    @Test
    fun studyTimeAndNotificationsAreStoredOnTheMetadata() {
        // The first row of the study-time list is the morning choice, and picking it shows the
        // notifications section.
        val activity = wizard(1)
        (activity.findViewById<ViewGroup>(R.id.list)).getChildAt(0).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.rootNotifications).visibility)
        activity.findViewById<View>(R.id.buttonTurnOnNotifications).performClick()

        val pinned = ParseQuery.getQuery(AppUserMetadata::class.java).fromPin("UserAppMetadata").find().single()
        assertEquals("morning", pinned.studyTimePreference)
        assertEquals(true, pinned.shouldPushDay1)
        // Reads the hits of the most recently created tracker. The Set Study Preference event is
        // labelled Morning, capitalised unlike the stored value.
        val hits = GoogleAnalytics.getInstance(activity).trackers.last().hits
        assertEquals("Morning", hits.single { it["&ea"] == "Set Study Preference" }["&el"])
        // Turning on notifications also moves the wizard on to page 2.
        assertEquals(2, activity.findViewById<ViewPager>(R.id.viewPager).currentItem)
    }

    @Test
    fun currentPlanShowsTheQuestionsAndLeadsToPremium() {
        val activity = wizard(2)
        // The practice question text fills in asynchronously, so the test waits for it before
        // tapping premium.
        waitFor { activity.findViewById<TextView>(R.id.textPracticeQuestions).text.toString().takeIf { it.isNotEmpty() } }
        activity.findViewById<View>(R.id.buttonPremium).performClick()
        pickVersion(0)

        val intent = waitFor { shadowOf(activity).nextStartedActivity }
        assertEquals("com.cyriro.feature.upgrade.UpgradeActivity", intent.component!!.className)
    }

    @Test
    fun theChosenContentVersionIsInstalledBeforeTheDashboard() {
        val activity = wizard(2)
        activity.findViewById<View>(R.id.buttonFree).performClick()
        // Index 1 picks the second listed version, which the last check shows is 2.0.0.
        pickVersion(1)

        val intent = waitFor { shadowOf(activity).nextStartedActivity }
        assertEquals("com.cyriro.feature.dashboard.DashboardActivity", intent.component!!.className)
        assertEquals("2.0.0", SessionManager.userAppMetadata!!.currentContentVersion)
    }
}
