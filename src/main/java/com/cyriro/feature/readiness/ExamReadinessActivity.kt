/*
 * Shows the exam readiness screen inside a drawer activity: onViewCreated sets the toolbar, wires
 * a limited SubjectAdapter and two buttons, then calls loadReadiness and preloadExamHistory.
 * loadReadiness is also re-run by swipe-to-refresh and by the retry action on its error Snackbar.
 * Each run queries QuestionMetricsCache for subjects and the tutor helper for availability. Every
 * subscription passes through bindSingleToActivity(this). Tapping one subject opens its details,
 * and a selection of subjects opens SubjectProgressActivity.
 */
package com.cyriro.feature.readiness

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.cyriro.App
import com.cyriro.R
import com.cyriro.analytics.EventTracker
import com.cyriro.base.DrawerActivity
import com.cyriro.exam.ExamRepository
import com.cyriro.exam.QuestionMetricsCache
import com.cyriro.extensions.applyElevation
import com.cyriro.extensions.bindSingleToActivity
import com.cyriro.feature.dashboard.HelpfulInfoActivity
import com.cyriro.feature.wyzant.WyzantTutorActivity
import com.cyriro.model.Subject
import com.cyriro.support.TutorService.TutorAvailability
import com.cyriro.ui.DividerDecoration
import timber.log.Timber
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.activity_exam_readiness.*

class ExamReadinessActivity : DrawerActivity() {

    private lateinit var adapter: SubjectAdapter

    companion object {

        fun createIntent(context: Context): Intent {
            return Intent(context, ExamReadinessActivity::class.java)
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.activity_exam_readiness, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Logging only when there is no saved state means a recreated screen, such as after
        // rotation, does not count as a second view.
        if (savedInstanceState == null) {
            EventTracker.logViewedExamReadiness()
        }

        // Brand config picks the title: with isSubjectFocus true the screen is titled
        // nav_subject_focus, otherwise nav_exam_readiness.
        val toolbarTitleRes = if (App.instance.brandConfig.isSubjectFocus) {
            R.string.nav_subject_focus
        }
        else {
            R.string.nav_exam_readiness
        }
        toolbar.setTitle(getString(toolbarTitleRes))
        setupToolbar(toolbar)
        toolbar.setNavigationOnClickListener { openDrawer() }
        toolbar.applyElevation()

        swipeRefreshLayout.setOnRefreshListener { loadReadiness() }

        list.layoutManager = LinearLayoutManager(this)
        list.isNestedScrollingEnabled = false
        // The chosen list is handed to SubjectProgressActivity.newIntent, which passes it through
        // App rather than through the Intent extras.
        adapter = SubjectAdapter(limited = true, listener = object : SubjectAdapter.SubjectListener {
            override fun onSubjectClick(subject: Subject) {
                startActivity(SubjectProgressDetailsActivity.newIntent(this@ExamReadinessActivity, subject))
            }

            override fun onSubjectsSelected(subjects: List<Subject>) {
                startActivity(SubjectProgressActivity.newIntent(this@ExamReadinessActivity, subjects))
            }
        })
        list.addItemDecoration(DividerDecoration(this))
        list.adapter = adapter

        buttonFindYourTutor.setOnClickListener {
            startActivity(WyzantTutorActivity.createIntent(this@ExamReadinessActivity))
        }
        buttonHelpfulInformation.setOnClickListener {
            startActivity(HelpfulInfoActivity.createIntent(this@ExamReadinessActivity))
        }

        // Both run on every view creation; preloadExamHistory guards itself with a flag so history
        // is fetched only until one load succeeds.
        loadReadiness()
        preloadExamHistory()
    }

    private fun preloadExamHistory() {
        // Cleared on every view creation, before the loaded check, so it is false even when
        // history was already loaded.
        prefs.showPrompt = false

        // The flag is set only when result.isSuccess is true; failures are swallowed by
        // IgnoreLoadError and leave it false, so the next visit tries again.
        if (!prefs.examHistoryLoaded) {
            ExamRepository.instance
                    .loadExamHistory()
                    .bindSingleToActivity(this)
                    .subscribe(Consumer { result ->
                        if (result.isSuccess) {
                            prefs.examHistoryLoaded = true
                        }
                    }, IgnoreLoadError)
        }
    }

    fun loadReadiness() {
        // Set before both requests, but only the subject callbacks turn it off. The tutor check
        // never touches the spinner.
        swipeRefreshLayout.isRefreshing = true
        QuestionMetricsCache.instance
                .getSubjects()
                .bindSingleToActivity(this)
                .subscribe(
                        Consumer {
                            // Hidden on both success and failure, so the initial progress view
                            // goes away after the first answer either way.
                            progress.visibility = View.GONE
                            swipeRefreshLayout.isRefreshing = false
                            // An empty result also empties the adapter, so no earlier subject stays
                            // in the list behind the empty text.
                            if (it.isEmpty()) {
                                Timber.d("No subjects. Showing empty")
                                adapter.setItems(it)
                                textEmpty.visibility = View.VISIBLE
                            }
                            else {
                                Timber.d("Number of subjects: ${it.size}")
                                adapter.setItems(it)
                                textEmpty.visibility = View.GONE
                            }
                        },
                        Consumer {
                            progress.visibility = View.GONE
                            Timber.e(it)
                            swipeRefreshLayout.isRefreshing = false
                            // LENGTH_INDEFINITE keeps the message up until it is dismissed or
                            // retried. Retry re-runs all of loadReadiness, including the tutor
                            // availability check.
                            Snackbar.make(rootView(), R.string.unable_to_load_answers, Snackbar.LENGTH_INDEFINITE)
                                    .setAction(R.string.retry, { loadReadiness() })
                                    .show()
                        })

        // Any status other than AVAILABLE hides the tutor section. An error goes to IgnoreError
        // and leaves the current visibility unchanged.
        App.instance.wyzantHelper
                .checkAvailability()
                .bindSingleToActivity(this)
                .subscribe(Consumer { status ->
                    if (status == TutorAvailability.AVAILABLE) {
                        rootFindTutor.visibility = View.VISIBLE
                    }
                    else {
                        rootFindTutor.visibility = View.GONE
                    }
                }, IgnoreError)
    }

    // Has an empty body, so a failed history load is dropped with no log and no UI change.
    private object IgnoreLoadError : Consumer<Throwable> {
        override fun accept(t: Throwable) {
        }
    }

    // Has an empty body, so a failed availability check is neither logged nor shown.
    private object IgnoreError : Consumer<Throwable> {
        override fun accept(t: Throwable) {
        }
    }

}
