/*
 * A developer-only screen whose buttons run one-off actions against the app's data. These include
 * seeding graded exams and question-of-the-day answers, opening an exam of image questions,
 * forcing a sync or a content version, editing the license expiration date, and clearing the
 * memory cache or the session user. On view creation it wires every button. It then loads cached
 * metrics, questions, exams, history, answer records and user app metadata in one deferred
 * Completable and prints their counts. Most actions wrap blocking repository calls in
 * Completable.defer or Single.defer and bind them to the activity. Any action that calls
 * showProgress calls dismissProgress on both its success and its error path.
 */
package com.cyriro.debug

import android.app.DatePickerDialog
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.cyriro.R
import com.cyriro.App
import com.cyriro.exam.AnswerRecord
import com.cyriro.exam.AnswerRecordRepository
import com.cyriro.exam.AppUserMetadata
import com.cyriro.exam.Exam
import com.cyriro.exam.ExamHistory
import com.cyriro.exam.ExamRepository
import com.cyriro.exam.QuestionCache
import com.cyriro.exam.QuestionMetrics
import com.cyriro.exam.QuestionMetricsCache
import com.cyriro.exam.QuestionsMetadata
import com.cyriro.exam.SessionManager
import com.cyriro.base.BaseActivity
import com.cyriro.config.ExamConfig
import com.cyriro.config.ExamDisplayConfig
import com.cyriro.data.exam.checkForUpdates
import com.cyriro.data.Question
import com.cyriro.extensions.bindCompletableToActivity
import com.cyriro.extensions.bindSingleToActivity
import com.cyriro.feature.exam.ExamActivity
import com.cyriro.feature.onboarding.OnboardingCreateAccountActivity
import com.cyriro.feature.profile.PremiumPathDialogFragment
import com.cyriro.feature.upgrade.PremiumPlan
import com.cyriro.feature.upgrade.UpgradeMode
import com.cyriro.model.ExamWithQuestions
import com.cyriro.scheduling.SyncAfterExamJob
import com.cyriro.state.ExamEvent
import com.cyriro.support.DateFormats
import com.cyriro.support.StreakHelper
import com.cyriro.support.UpgradeRouter
import com.cyriro.ui.Dialogs
import com.cyriro.update.Version
import com.cyriro.update.VersionManifest
import timber.log.Timber
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus
import java.util.Calendar
import java.util.Random

class DebugActivity : BaseActivity() {

    /**
     * Only the most recent dialog from showProgress is kept; dismissProgress closes that one.
     */
    private var progressDialog: MaterialDialog? = null
    /**
     * All data fields from here to examHistory are set only by the startup load in onViewCreated
     * and read by showDebugInfo.
     */
    private var metrics: Collection<QuestionMetrics>? = null
    private var questions: Collection<Question>? = null
    /**
     * Stays null when the remote fetch throws, so the debug text then shows "Remote Metrics:
     * null".
     */
    private var remoteMetrics: List<QuestionMetrics>? = null
    private var questionMetadata: QuestionsMetadata? = null
    private var loadedUserAppMetadata: AppUserMetadata? = null
    private var exams: List<Exam>? = null
    private var examHistory: ExamHistory? = null
    private var examAnswerRecords: List<AnswerRecord>? = null
    private var qotdAnswerRecords: List<AnswerRecord>? = null
    /**
     * A getter with no backing field, so requireUserAppMetadata() runs on every access and edits
     * go to whatever object it returns at that moment.
     */
    private val appUserMetadata get() = requireUserAppMetadata()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.activity_debug, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        findViewById<Toolbar>(R.id.toolbar).title = "Here Be Dragons"
        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }

        findViewById<Button>(R.id.buttonDoSomething).setOnClickListener { setRemoteContentVersion() }
        findViewById<Button>(R.id.buttonTakeExam).setOnClickListener { takeExam() }
        findViewById<Button>(R.id.buttonTakeExamWithPictures).setOnClickListener {
            startExamWithImages()
        }
        findViewById<Button>(R.id.buttonLogMetrics).setOnClickListener { logMetrics() }
        findViewById<Button>(R.id.buttonCheckForUpdateInBackground).setOnClickListener { checkForUpdateInBackground() }
        findViewById<Button>(R.id.buttonSync).setOnClickListener { syncNow() }
        findViewById<Button>(R.id.buttonShowAllVersions).setOnClickListener { showAllVersions() }
        findViewById<Button>(R.id.buttonAddQotd).setOnClickListener { addQotd() }
        findViewById<Button>(R.id.buttonClearMemoryCache).setOnClickListener { clearMemoryCache() }
        findViewById<Button>(R.id.buttonClearUser).setOnClickListener { clearUser() }
        findViewById<Button>(R.id.buttonShowBridge).setOnClickListener(ShowBridgeClickListener.instance)
        findViewById<Button>(R.id.buttonPremiumPath).setOnClickListener {
            // The dialog lists plans in this order, so the callback's `which` indexes straight
            // back into this list.
            val plans = listOf(PremiumPlan.freePlan, PremiumPlan.classicPlan, PremiumPlan.ultimatePlan)
            MaterialDialog.Builder(this)
                    .title("Choose path to display")
                    .items(plans)
                    .itemsCallback(MaterialDialog.ListCallback { dialog, itemView, which, text ->
                        PremiumPathDialogFragment.newInstance(plans[which].level, UpgradeMode.UPGRADE).show(supportFragmentManager, "path")
                    })
                    .show()
        }

        findViewById<Button>(R.id.buttonLicenseExpiration).setOnClickListener {
            val calendar = Calendar.getInstance()
            // With no expiration date set, the calendar keeps its default and the picker opens on
            // today.
            appUserMetadata.licenseExpirationDate?.let {
                calendar.time = it
            }
            Dialogs.showDatePicker(fragmentManager, calendar) { year, month, dayOfMonth ->
                val newDate = Calendar.getInstance()
                newDate.set(Calendar.YEAR, year)
                newDate.set(Calendar.MONTH, month)
                newDate.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                appUserMetadata.licenseExpirationDate = newDate.time
                // The edited metadata is handed to pinUserAppMetadata; the message tells the user
                // a relaunch is needed before it applies.
                SessionManager.pinUserAppMetadata(appUserMetadata)
                showMessage("License expiration date set to ${DateFormats.dateFormat.format(newDate.time)}. Relaunch the app for things to take effect", Snackbar.LENGTH_LONG)
            }
        }

        findViewById<Button>(R.id.buttonOnboarding).setOnClickListener {
            val intent = OnboardingCreateAccountActivity.createIntent(this)
            startActivity(intent)
        }

        // Every load runs blocking inside defer, so nothing executes until subscription. A failure
        // in any step except the remote metrics fetch aborts the rest, skips showDebugInfo and
        // goes to showError, leaving the earlier fields set.
        Completable.defer {
            this.metrics = QuestionMetricsCache.getQuestionMetrics().blockingGet().values
            this.questions = QuestionCache.getCachedQuestions().blockingGet().values
            // The remote metrics failure is only logged, so the local counts can still be shown.
            try {
                this.remoteMetrics = QuestionMetricsCache.fetchMetrics().blockingGet()
            } catch (e: Exception) {
                Timber.e(e)
            }

            this.questionMetadata = QuestionCache.fetchMetadata().blockingGet()
            this.exams = ExamRepository.loadCachedExams().blockingGet()
            this.examHistory = ExamRepository.loadExamHistory().blockingGet().value
            val answerRecords = AnswerRecordRepository.loadLocalAnswerRecords().blockingGet()
            // A record with an exam counts as an exam answer and one without as a QOTD answer, so
            // each record lands in exactly one of the two lists.
            this.examAnswerRecords = answerRecords.filter { it.exam != null }
            this.qotdAnswerRecords = answerRecords.filter { it.exam == null }

            this.loadedUserAppMetadata = SessionManager.fetchUserAppMetadataResult(currentUser).blockingGet().value
            Completable.complete()
        }
        .bindCompletableToActivity(this)
        .subscribe({
            showDebugInfo()
        }, {
            showError(it)
        })

        // Runs independently of the load above; its result is only logged, as a count, by
        // MetadataCountLogger.
        Single.defer(RemoteMetadataFetcher.instance)
        .bindSingleToActivity(this)
        .subscribe(MetadataCountLogger.instance, Consumer {
            showError(it)
        })
    }

    /**
     * Unset values print as "null" through the string templates. The exam history line is left out
     * entirely when examHistory is null.
     */
    private fun showDebugInfo() {
        var userInfo = ""
        userInfo += "User ID: ${currentUser.objectId}\n"
        userInfo += "User App Metadata ID: ${appUserMetadata.objectId}\n"
        userInfo += "Local Questions Version: ${questionMetadata?.version}\n"
        userInfo += "Number of questions: ${questionMetadata?.numberOfQuestions}\n"
        userInfo += "Number of knowledge areas: ${questionMetadata?.knowledgeAreas?.size}\n"
        userInfo += "Metrics: ${metrics?.size}\n"
        userInfo += "Remote Metrics: ${remoteMetrics?.size}\n"
        userInfo += "Exams: ${exams?.size}\n"
        if (examHistory != null) {
            userInfo += "Number of exams taken according to Exam History: ${examHistory?.examsTaken}\n"
        }
        userInfo += "Exam answer records: ${examAnswerRecords?.size}\n"
        userInfo += "QOTD answer records: ${qotdAnswerRecords?.size}\n"
        userInfo += "User App Metadata content version: ${loadedUserAppMetadata?.currentContentVersion}"
        findViewById<TextView>(R.id.textStuff).text = userInfo
    }

    /**
     * The dialog shows indeterminate progress and can be cancelled by the user.
     */
    private fun showProgress() {
        progressDialog = MaterialDialog.Builder(this)
                .title("Doing stuff")
                .content("Please wait...")
                .progress(true, -1)
                .cancelable(true)
                .show()
    }

    private fun dismissProgress() {
        progressDialog?.dismiss()
    }

    /**
     * Overwrites the content version on the current user app metadata and saves it inside defer,
     * so the save runs only on subscription.
     */
    private fun setRemoteContentVersion() {
        Completable.defer {
            appUserMetadata.currentContentVersion = "100.0.0"
            appUserMetadata.save()
            Completable.complete()
        }
        .bindCompletableToActivity(this)
        .subscribe({
            showMessage("Remote content version set to 100.0.0")
        }, {
            showError(it)
        })
    }

    /**
     * Creates a 100-question exam, answers it at random and grades it, all blocking inside defer.
     * Apart from the snackbar, the result is only seen through the scheduled sync job and the
     * posted ExamEvent.
     */
    private fun takeExam() {
        showProgress()
        Completable.defer {
            val config = ExamConfig.create()
            config.questionCount = 100
            val exam = ExamRepository.createExam(config, UpgradeRouter.premiumStatus).blockingGet()
            randomizeExamQuestions(exam)
            Completable.complete()
        }
        .bindCompletableToActivity(this)
        .subscribe({
            dismissProgress()
            SyncAfterExamJob.schedule()
            Snackbar.make(anchorView(), "Exam taken!", Snackbar.LENGTH_LONG).show()
            SyncAfterExamJob.schedule()
            // Subscribers on the default EventBus get an ExamEvent after the seeded exam is
            // graded.
            EventBus.getDefault().post(ExamEvent())
        }, {
            dismissProgress()
            showError(it)
        })
    }

    private fun startExamWithImages() {
        // The deferred build fails, and showError runs, when no cached question has an image.
        Single.defer(ExamWithImagesBuilder.instance)
        .bindSingleToActivity(this)
        .subscribe({ exam ->
            val intent = ExamActivity.createIntent(this, exam.exam, exam.questions, ExamDisplayConfig.create(0, true), false)
            startActivity(intent)
        }, {
            showError(it)
        })
    }

    private fun logMetrics() {
        showProgress()
        // The whole map is logged after the count line, one line per metric with its serial and
        // experience count.
        QuestionMetricsCache.getQuestionMetrics()
        .bindSingleToActivity(this)
        .subscribe({ questionToMetricMap ->
            dismissProgress()
            Timber.d("Got the metrics metrics: ${questionToMetricMap.values.size}")
            Toast.makeText(this, "Check logcat for metrics", Toast.LENGTH_SHORT).show()
            for (metric in questionToMetricMap.values) {
                Timber.d("Metric %s, experience: %d", metric.questionSerial, metric.experienceCount)
            }
        }, {
            dismissProgress()
            showError(it)
        })
    }

    /**
     * The full stack trace goes to the log; the toast shows only the message, which may be null.
     */
    private fun showError(throwable: Throwable) {
        Timber.e(throwable)
        Toast.makeText(this, "Error, check logcat. ${throwable.message}", Toast.LENGTH_LONG).show()
    }

    /**
     * Not bound to the activity and shows no progress dialog; both the versions found and any
     * failure go only to the log.
     */
    private fun checkForUpdateInBackground() {
        Snackbar.make(anchorView(), "Checking for content in background. Watch LogCat for more", Snackbar.LENGTH_SHORT).show()
        checkForUpdates(App.instance.cyriRo)
                .subscribeOn(Schedulers.io())
                .subscribe({ Timber.d("Content versions found: %s", (it as VersionManifest).versions?.map { v -> v.version }) },
                        { Timber.e(it, "Unable to check for content") })
    }

    private fun syncNow() {
        showProgress()
        // Elapsed time is wall clock from before subscribing to success, e.g. a start at 1,000 ms
        // and a success at 1,450 ms reports "Sync took 450ms".
        val timeBeforeSync = System.currentTimeMillis()
        App.instance.cyriRo.sync()
        .bindSingleToActivity(this)
        .subscribe({
            dismissProgress()
            val syncMessage = "Sync took ${System.currentTimeMillis() - timeBeforeSync}ms"
            Timber.d(syncMessage)
            Toast.makeText(this, syncMessage, Toast.LENGTH_SHORT).show()
        }, {
            dismissProgress()
            showError(it)
        })
    }

    private fun showAllVersions() {
        showProgress()
        App.instance.versionChecker.fetchManifest(true)
        .bindSingleToActivity(this)
        .subscribe({ manifest ->
            dismissProgress()
            val versions = manifest.versions
            // When the manifest has no versions, the progress dialog is dismissed and nothing else
            // is shown.
            if (versions != null) {
                MaterialDialog.Builder(this)
                        .title("Versions")
                        .items(versions)
                        .itemsCallback(MaterialDialog.ListCallback { dialog, itemView, which, text ->
                            val version = versions[which]
                            showVersionOptions(version)
                        })
                        .show()
            }
        }, {
            dismissProgress()
            showError(it)
        })
    }

    /**
     * Option positions map to the `when` branches 0, 1 and 2, so reordering the list means
     * changing the branches too. Each branch requires version.version to be non-null.
     */
    private fun showVersionOptions(version: Version) {
        val options = listOf("Treat As Minor Update", "Treat As Major Update", "Switch To Version")
        MaterialDialog.Builder(this)
                .title("Choose")
                .items(options)
                .itemsCallback(MaterialDialog.ListCallback { dialog, itemView, which, text ->
                    when (which) {
                        0 -> applyMinorUpdate(version.version!!)
                        1 -> applyMajorUpdate(version.version!!)
                        2 -> switchToVersion(version.version!!)
                    }
                })
                .show()
    }

    /**
     * Goes through versionChecker.importVersion, while the major-update and switch actions below
     * use installVersion and importVersionWithFallback with the same progress and error handling.
     */
    private fun applyMinorUpdate(version: String) {
        Toast.makeText(this, "Minor upgrade to version $version", Toast.LENGTH_SHORT).show()
        showProgress()
        App.instance.versionChecker.importVersion(version)
        .bindCompletableToActivity(this)
        .subscribe({
            dismissProgress()
            Toast.makeText(this, "Minor update to version $version", Toast.LENGTH_SHORT).show()
        }, {
            dismissProgress()
            showError(it)
        })
    }

    private fun applyMajorUpdate(version: String) {
        Toast.makeText(this, "Major update to version $version", Toast.LENGTH_SHORT).show()
        showProgress()
        App.instance.versionChecker.installVersion(version)
        .bindCompletableToActivity(this)
        .subscribe({
            dismissProgress()
            Toast.makeText(this, "Major update to version $version", Toast.LENGTH_SHORT).show()
        }, {
            dismissProgress()
            showError(it)
        })
    }

    private fun switchToVersion(version: String) {
        Toast.makeText(this, "Switching to version $version", Toast.LENGTH_SHORT).show()
        showProgress()
        App.instance.versionChecker.importVersionWithFallback(version)
        .bindCompletableToActivity(this)
        .subscribe({
            dismissProgress()
            Toast.makeText(this, "Switched to version $version", Toast.LENGTH_SHORT).show()
        }, {
            dismissProgress()
            showError(it)
        })
    }

    private fun addQotd() {
        val today = Calendar.getInstance()
        // The picker opens on today's date.
        DatePickerDialog(this, DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
            val chosenDay = Calendar.getInstance()
            // chosenDay starts as now, so the recorded QOTD date keeps the current time of day.
            chosenDay.set(year, month, dayOfMonth)
            showProgress()
            // A new QotdCreator captures the chosen day, and the answer is saved only on
            // subscription.
            Completable.defer(QotdCreator(chosenDay))
            .bindCompletableToActivity(this)
            .subscribe({
                dismissProgress()
                // The streak is updated only after the QOTD save succeeds.
                StreakHelper.recordQuestionCompleted(appUserMetadata, brandConfigHelper)
                Snackbar.make(anchorView(), "Saved QOTD", Snackbar.LENGTH_SHORT).show()
            }, {
                dismissProgress()
                showError(it)
            })
        }, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)).show()
    }

    private fun clearMemoryCache() {
        App.instance.cyriRo.clearCache()
        Snackbar.make(anchorView(), "Cache cleared", Snackbar.LENGTH_SHORT).show()
    }

    private fun clearUser() {
        // Both the session user and the user app metadata are cleared; later reads of
        // appUserMetadata go through requireUserAppMetadata with nothing set.
        SessionManager.setCurrentUser(null)
        SessionManager.setUserAppMetadata(null)
        Snackbar.make(anchorView(), "Set user to null. Hopefully, things will fail gracefully", Snackbar.LENGTH_LONG).show()
    }

    /**
     * Each exam question gets a single answer: the correct one or the first distractor, chosen
     * with equal chance. The exam is then graded. Every question id must be in the cache and every
     * question must have at least one distractor.
     */
    private fun randomizeExamQuestions(exam: ExamWithQuestions) {
        val inProgressExam = exam.exam
        val examQuestions = exam.questions

        val cachedQuestions = QuestionCache.getCachedQuestions().blockingGet()
        val random = Random()

        for (examQuestion in examQuestions) {
            val question = cachedQuestions[examQuestion.questionId]!!
            examQuestion.answers = listOf(if (random.nextBoolean()) question.answer else question.distractors[0])
        }

        // Grading blocks here; it runs inside takeExam's deferred Completable.
        ExamRepository.gradeExam(inProgressExam, examQuestions, UpgradeRouter.premiumStatus).blockingGet()
    }

    companion object
}
