/*
 * Shows a two-page practice screen, with an exam builder on page 0 and a question of the day on
 * page 1, and keeps the ViewPager and TabLayout pointing at the same page. Free-tier users who
 * pick the builder tab are sent to the upgrade screen, and they cannot swipe between pages. The
 * lock state is re-applied whenever an update or upgrade event arrives. When the screen is created
 * it looks for an in-progress exam and offers to resume or discard it, and it remembers across
 * recreation that it has already asked. Starting a new exam opens the loading screen using the
 * current settings.
 */
package com.cyriro.feature.practice

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.afollestad.materialdialogs.MaterialDialog
import com.commit451.result.Result
import com.cyriro.App
import com.cyriro.R
import com.cyriro.base.DrawerActivity
import com.cyriro.billing.PremiumTier
import com.cyriro.config.ExamConfig
import com.cyriro.config.ExamDisplayConfig
import com.cyriro.exam.ExamRepository
import com.cyriro.exam.SessionManager
import com.cyriro.extensions.bindSingleToActivity
import com.cyriro.extensions.getFirstIncompleteIndex
import com.cyriro.extensions.startActivityWithFade
import com.cyriro.feature.exam.ExamActivity
import com.cyriro.feature.exam.LoadExamActivity
import com.cyriro.model.ExamWithQuestions
import com.cyriro.state.UpgradeCompletedEvent
import com.cyriro.state.UpdateEvent
import com.cyriro.support.EventBusRegistry
import com.cyriro.support.UpgradeRouter
import timber.log.Timber
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.activity_practice.*
import org.greenrobot.eventbus.Subscribe

class PracticeActivity
    : DrawerActivity(),
    CreateExamPagerFragment.Listener {

    private lateinit var pagerAdapter: PracticePagerAdapter
    private lateinit var tabQotd: TabLayout.Tab
    private lateinit var tabExamBuilder: TabLayout.Tab
    // Set once the resume dialog is shown, and carried through onSaveInstanceState, so the offer
    // is made at most once for this screen, even after rotation.
    private var askedAboutInProgress = false
    // Calls requireUserAppMetadata on every access instead of caching the result, so each use
    // reads the current settings.
    private val examSettings get() = requireUserAppMetadata()

    private val pageChangeListener = object : ViewPager.OnPageChangeListener {

        override fun onPageScrolled(pos: Int, positionOffset: Float, positionOffsetPixels: Int) {}

        // Mirrors page changes onto the tabs: page 0 selects the builder tab and any other page
        // selects the QOTD tab. Coming back to page 0 repeats the in-progress offer only if it has
        // not been made yet.
        override fun onPageSelected(position: Int) {
            if (position == 0) {
                tabExamBuilder.select()
                if (!askedAboutInProgress) {
                    offerInProgressExam()
                }
            } else {
                tabQotd.select()
            }
        }

        override fun onPageScrollStateChanged(state: Int) {}
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.activity_practice, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Set by createIntent; when true, the screen opens directly on page 1.
        val viewQotd = intent.getBooleanExtra(EXTRA_SHOW_QOTD, false)
        if (savedInstanceState != null) {
            askedAboutInProgress = savedInstanceState.getBoolean(STATE_ASKED_ABOUT_IN_PROGRESS, false)
        }

        toolbar.setTitle(R.string.nav_practice)
        setupToolbar(toolbar)

        toolbar.setNavigationOnClickListener {
            openDrawer()
        }

        viewPager.addOnPageChangeListener(pageChangeListener)
        pagerAdapter = PracticePagerAdapter(supportFragmentManager)
        viewPager.adapter = pagerAdapter

        // The tab listener below tells tabs apart by these tags, not by their positions.
        tabExamBuilder = tabLayout.newTab()
        tabExamBuilder.tag = "exam_builder"
        tabExamBuilder.text = getString(R.string.exam_builder)
        tabLayout.addTab(tabExamBuilder)

        tabQotd = tabLayout.newTab()
        tabQotd.tag = "qotd"
        tabQotd.text = getString(R.string.question_of_the_day)
        tabLayout.addTab(tabQotd)

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {

            override fun onTabSelected(tab: TabLayout.Tab) {
                when (tab.tag) {
                    "exam_builder" -> {
                        // Every tier except FREE unlocks the builder. For a free user, the upgrade
                        // screen opens and the QOTD tab is re-selected, so the locked tab does not
                        // stay selected.
                        if (UpgradeRouter.getPremiumStatus() != PremiumTier.FREE) {
                            viewPager.setCurrentItem(0, true)
                        } else {
                            val upgradeIntent = UpgradeRouter.createIntent(this@PracticeActivity, examSettings)
                            startActivity(upgradeIntent)
                            tabQotd.select()
                        }
                    }
                    "qotd" -> {
                        viewPager.setCurrentItem(1, true)
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

        // Passing false to setCurrentItem jumps straight to the page with no scroll animation.
        if (viewQotd) {
            viewPager.setCurrentItem(1, false)
            tabQotd.select()
        }

        if (!askedAboutInProgress) {
            offerInProgressExam()
        }

        // Applies the lock icon and swipe rule for the current tier before the user interacts.
        startPractice()

        if (UpgradeRouter.getPremiumStatus() != PremiumTier.FREE) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
    }

    override fun onStartRequested() {
        val examConfig = ExamConfig.fromSettings(examSettings)
        // The exam starts at question index 0, and the timer is shown according to the builder
        // setting.
        val examDisplayConfig = ExamDisplayConfig.create(0, examSettings.examBuilderShowTimer)
        startActivityWithFade(LoadExamActivity.createIntent(this, examConfig, examDisplayConfig))

        // reset the fragment after a delay
        val fragment = pagerAdapter.currentFragment
        // The reset runs only when the current page is the builder fragment; it is skipped on the
        // QOTD page.
        if (fragment is CreateExamPagerFragment) {
            fragment.resetPagerDelayed(800L)
        }

        SessionManager.pinUserAppMetadata(examSettings)
    }

    override fun onDestroy() {
        // Stops the @Subscribe handlers below from receiving events once the activity is
        // destroyed.
        EventBusRegistry.unregister(this)
        super.onDestroy()
    }

    private fun offerInProgressExam() {
        // A successful Result shows the resume dialog, and an unsuccessful one is ignored. A
        // thrown error is logged, and the stored in-progress exam is then discarded in the
        // background.
        ExamRepository.loadInProgressExam()
            .bindSingleToActivity(this)
            .subscribe(Consumer<Result<ExamWithQuestions>> { result -> if (result.isSuccess) resumeExam(result.value) },
                Consumer<Throwable> { error ->
                    Timber.e(error)
                    App.instance.runInBackground(ExamRepository.discardInProgressExam())
                })
    }

    private fun resumeExam(exam: ExamWithQuestions) {
        // save this instance so we don't continue to annoy the user if they're currently taking an exam
        askedAboutInProgress = true

        // The flag is set before the dialog appears, so closing it without choosing still counts
        // as asked. Resume reopens the exam at its first incomplete question, and Cancel discards
        // it in the background.
        MaterialDialog.Builder(this)
            .title(R.string.resume_exam)
            .content(R.string.resume_exam_message)
            .positiveText(R.string.resume)
            .onPositive { _, _ ->
                val examDisplayConfig = ExamDisplayConfig.create(exam.getFirstIncompleteIndex(), true)
                val launchIntent = ExamActivity.createIntent(this, exam.exam, exam.questions, examDisplayConfig, false)
                startActivity(launchIntent)
            }
            .negativeText(R.string.cancel)
            .onNegative { _, _ ->
                App.instance.runInBackground(ExamRepository.discardInProgressExam())
            }
            .show()
    }

    private fun startPractice() {
        // On the free tier the builder tab shows a lock icon and swiping is off, so page 0 can
        // only be reached through the tab, which sends the user to the upgrade screen.
        if (UpgradeRouter.getPremiumStatus() == PremiumTier.FREE) {
            tabExamBuilder.setIcon(R.drawable.ic_lock_outline_white_24dp)
        } else {
            tabExamBuilder.icon = null
        }
        viewPager.swipeEnabled = UpgradeRouter.getPremiumStatus() != PremiumTier.FREE
    }

    // Both events re-run startPractice, so the lock icon and swipe rule follow a tier change
    // without recreating the screen.
    @Subscribe
    fun onEvent(@Suppress("UNUSED_PARAMETER") event: UpdateEvent) {
        startPractice()
    }

    @Subscribe
    fun onEvent(@Suppress("UNUSED_PARAMETER") event: UpgradeCompletedEvent) {
        startPractice()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back in onViewCreated when the activity is recreated.
        outState.putBoolean(STATE_ASKED_ABOUT_IN_PROGRESS, askedAboutInProgress)
    }

    companion object Launcher {

        private const val STATE_ASKED_ABOUT_IN_PROGRESS = "asked_about_in_progress"
        private const val EXTRA_SHOW_QOTD = "show_qotd"

        /**
         * By default showQotd is false, so the screen opens on the builder page.
         */
        fun createIntent(
            context: Context,
            showQotd: Boolean = false
        ): Intent {
            return Intent(context, PracticeActivity::class.java)
                .putExtra(EXTRA_SHOW_QOTD, showQotd)
        }
    }
}
