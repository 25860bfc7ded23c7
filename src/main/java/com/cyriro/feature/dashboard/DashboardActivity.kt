/*
 * Runs the dashboard screen: a list driven by DashboardAdapter, with one-time tip cards above it.
 * onViewCreated builds the adapter with the current unlock state. Each onResume refreshes that
 * state, reloads exam history into the adapter's summary and may open the pass/fail survey. The
 * adapter calls back through ItemListener to open exam history, the unlock screen or the
 * question-of-the-day history. Tip cards are chosen from flags in prefs, and a ShowBridgeEvent
 * received on the main thread opens the upgrade bridge.
 */
package com.cyriro.feature.dashboard

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.cyriro.R
import com.cyriro.analytics.EventTracker
import com.cyriro.base.DrawerActivity
import com.cyriro.billing.PremiumTier
import com.cyriro.exam.ExamRepository
import com.cyriro.extensions.bindSingleToActivity
import com.cyriro.extensions.isAnonymous
import com.cyriro.feature.exam.ExamHistoryActivity
import com.cyriro.feature.login.LoginActivity
import com.cyriro.feature.practice.PracticeActivity
import com.cyriro.feature.qotd.QuestionOfTheDayHistoryActivity
import com.cyriro.feature.readiness.ExamReadinessActivity
import com.cyriro.feature.settings.SettingsActivity
import com.cyriro.feature.upgrade.UpgradeBridgeActivity
import com.cyriro.feature.upgrade.UpgradeMode
import com.cyriro.state.ShowBridgeEvent
import com.cyriro.feature.wyzant.WyzantTutorActivity
import com.cyriro.support.UpgradeRouter
import com.cyriro.viewholder.CardViewHolder
import kotlinx.android.synthetic.main.activity_dashboard.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import timber.log.Timber

class DashboardActivity : DrawerActivity(), DashboardAdapter.ItemListener {

    companion object Launcher {
        fun createIntent(context: Context): Intent {
            return Intent(context, DashboardActivity::class.java)
        }
    }

    /** A tip card; action is the label of its button. */
    class DashboardCard(val title: String, val message: String, val action: String)

    private lateinit var adapter: DashboardAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.activity_dashboard, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Logged only on a fresh start, so a rotation or restore does not count as another view.
        if (savedInstanceState == null) {
            EventTracker.logDashboardViewed()
        }
        toolbar.setTitle(R.string.nav_dashboard)
        setupToolbar(toolbar)
        toolbar.setNavigationOnClickListener { openDrawer() }

        // isUnlocked is read here and again in each onResume, so a plan change made on another
        // screen reaches the adapter when the user comes back.
        adapter = DashboardAdapter(isUnlocked(), this)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        showCard()
    }

    override fun onResume() {
        super.onResume()
        adapter.setUnlocked(isUnlocked())
        // The history load is bound to the activity, so its result is not delivered after the
        // activity goes away; errors are only logged.
        ExamRepository.loadExamHistory()
                .bindSingleToActivity(this)
                .subscribe({ adapter.setSummary(it.value) }, { Timber.e(it) })
        // Set due by PromptPassFailJob; the survey is asked once per due date.
        if (prefs.shouldPromptPassFail) {
            // The flag is cleared before the survey opens, so returning to the dashboard does not
            // open it a second time.
            prefs.setPassFailPromptDue(false)
            startActivity(PassExamActivity.createIntent(this))
        }
    }

    /** Paid plans hold every question, so only free users are offered more. */
    private fun isUnlocked() = UpgradeRouter.premiumStatus != PremiumTier.FREE

    /**
     * Shows the first tip card that is due. Its flag is set once the user acts on it or closes it,
     * and the next one shows. The create-account card is due when CreateAccountReminderJob has run.
     */
    private fun showCard() {
        // Clears the previous card first, since showCard runs again after each dismissal and would
        // otherwise stack cards.
        rootCards.removeAllViews()
        // Checked in order, so only the first due card shows. The create-account card is due while
        // its flag is true, and the others are due while theirs are false. When none is due the
        // method returns and leaves the container empty.
        val (card, intent, dismiss) = when {
            prefs.isCreateAccountCardShown && currentUser.isAnonymous() -> Triple(
                    DashboardCard("Save your progress", "Create an account so your progress is kept safe and you can study on any device.", "Create Account"),
                    LoginActivity.createIntent(this, 1), { prefs.isCreateAccountCardShown = false })
            !prefs.isExamBuilderCardShown -> Triple(
                    DashboardCard("Build your own exam", "Choose the subjects, the number of questions and the mode in Practice.", "Practice"),
                    PracticeActivity.Launcher.createIntent(this, !isUnlocked()), { prefs.isExamBuilderCardShown = true })
            !prefs.isExamReadinessCardShown -> Triple(
                    DashboardCard("How ready are you?", "Exam Readiness shows how you score in every subject.", "Exam Readiness"),
                    Intent(this, ExamReadinessActivity::class.java), { prefs.isExamReadinessCardShown = true })
            !prefs.isTutorCardShown -> Triple(
                    DashboardCard("Need a tutor?", "Find a tutor for the subjects you find hardest.", "Find a Tutor"),
                    WyzantTutorActivity.createIntent(this), { prefs.isTutorCardShown = true })
            !prefs.isResetProgressCardShown -> Triple(
                    DashboardCard("Start fresh", "You can reset your progress at any time in Settings.", "Settings"),
                    SettingsActivity.createIntent(this), { prefs.isResetProgressCardShown = true })
            else -> return
        }
        val holder = CardViewHolder.create(rootCards)
        holder.bind(card)
        // dismiss runs before the next showCard, so the flag is already set and the same card is
        // not picked again; the new screen opens before the next card is laid out.
        holder.buttonCardAction.setOnClickListener {
            dismiss()
            startActivity(intent)
            showCard()
        }
        holder.buttonCloseCard.setOnClickListener {
            dismiss()
            showCard()
        }
        rootCards.addView(holder.itemView)
    }

    /** Every classic question seen (SyncAfterExamJob), or the debug screen: offer the bridge to Ultimate. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ShowBridgeEvent) {
        // ThreadMode.MAIN delivers the event on the main thread, where startActivity is called.
        startActivity(UpgradeBridgeActivity.createIntent(this, UpgradeMode.UPGRADE))
    }

    override fun onMetricsClicked() {
        startActivity(ExamHistoryActivity.createIntent(this))
    }

    override fun onUnlockClicked() {
        startActivity(UnlockMoreActivity.createIntent(this))
    }

    override fun onQotdHistoryClicked() {
        startActivity(QuestionOfTheDayHistoryActivity.createIntent(this))
    }
}
