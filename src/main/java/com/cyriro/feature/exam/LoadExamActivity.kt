/*
 * Prepares an exam and hands it to ExamActivity while a progress dialog is shown. Startup reads
 * the retake flag, clears the first-launch flag and shows the dialog. When online it checks for
 * app updates first, then fetches question metadata; loadExam reads the configs from the intent.
 * Free-tier users go through a question-count check that may show an upgrade prompt, and every
 * route ends in fetchExam, the upgrade screen or an error toast, each of which finishes this
 * activity. The progress dialog's dismiss listener also finishes the activity, so code that closes
 * it without leaving must detach that listener first.
 */
package com.cyriro.feature.exam

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.cyriro.App
import com.cyriro.R
import com.cyriro.base.BaseActivity
import com.cyriro.billing.PremiumTier
import com.cyriro.config.ExamConfig
import com.cyriro.config.ExamDisplayConfig
import com.cyriro.exam.AppUserMetadata
import com.cyriro.exam.ExamRepository
import com.cyriro.exam.QuestionCache
import com.cyriro.exam.QuestionMetricsCache
import com.cyriro.exam.QuestionsMetadata
import com.cyriro.exam.SessionManager
import com.cyriro.data.exam.checkForUpdates
import com.cyriro.extensions.bindSingleToActivity
import com.cyriro.loading.LoadingDialog
import com.cyriro.model.ExamWithQuestions
import com.cyriro.support.NetworkUtils
import com.cyriro.support.UpgradeRouter
import com.cyriro.ui.Dialogs
import kotlinx.android.synthetic.main.activity_load_exam.*
import org.parceler.Parcels
import timber.log.Timber
import java.io.Serializable

class LoadExamActivity : BaseActivity() {

  /**
   * Null while no progress dialog is open; when set, closing it finishes the activity.
   */
  private var loadingDialog: LoadingDialog? = null
  /**
   * Passed unchanged to ExamActivity.
   */
  private var retaking: Boolean = false

  private fun loadExam(appUserMetadata: QuestionsMetadata) {
    // A missing extra falls back to defaults: the plain createIntent(context) adds none, so
    // ExamConfig.create() and ExamDisplayConfig.create(0, true) are used.
    val examConfig = Parcels.unwrap<ExamConfig>(intent.getParcelableExtra("exam_config")) ?: ExamConfig.create()
    val examDisplayConfig = Parcels.unwrap<ExamDisplayConfig>(intent.getParcelableExtra("display_config")) ?: ExamDisplayConfig.create(0, true)

    // Only the FREE tier goes through the question check; any other tier creates the exam straight
    // away.
    if (UpgradeRouter.getPremiumStatus() == PremiumTier.FREE) {
      checkFreeAccess(appUserMetadata, examConfig, examDisplayConfig)
    } else {
      fetchExam(examConfig, examDisplayConfig)
    }
  }

  private fun checkFreeAccess(appUserMetadata: QuestionsMetadata,
                              examConfig: ExamConfig,
                              examDisplayConfig: ExamDisplayConfig) {
    // A true result leads to the upgrade prompt and false goes straight to the exam; an error also
    // fetches the exam, so a failed count never blocks loading.
    QuestionMetricsCache.countAvailableQuestions(true, false, false)
        .bindSingleToActivity(this)
        .subscribe(
            { hasAnsweredAllFree ->
              if (hasAnsweredAllFree) {
                showUpgradeDialog(appUserMetadata, examConfig, examDisplayConfig)
              } else {
                fetchExam(examConfig, examDisplayConfig)
              }
            },
            { fetchExam(examConfig, examDisplayConfig) }
        )
  }

  private fun fetchExam(examConfig: ExamConfig, examDisplayConfig: ExamDisplayConfig) {
    ExamRepository.createExam(examConfig, UpgradeRouter.getPremiumStatus())
        .bindSingleToActivity(this)
        .subscribe(
            {
              // The display config's showTimer overrides whatever value the created exam carries
              // before it is passed on.
              it.exam.showTimer = examDisplayConfig.showTimer
              startExam(it, examDisplayConfig)
            },
            { showLoadError(it) }
        )
  }

  private fun fetchAccount() {
    QuestionCache.fetchMetadata()
        .bindSingleToActivity(this)
        .subscribe({ loadExam(it) }, { showLoadError(it) })
  }

  private fun startExam(examWithQuestions: ExamWithQuestions, displayConfig: ExamDisplayConfig) {
    startActivity(ExamActivity.createIntent(this, examWithQuestions.exam, examWithQuestions.questions, displayConfig, retaking))
    // Finishing here means pressing back in the exam does not return to this loading screen.
    finish()
  }

  /**
   * Any failure while fetching metadata or creating the exam ends here: it is logged, a toast is
   * shown and the screen closes.
   */
  private fun showLoadError(e: Throwable) {
    Timber.e(e)
    Timber.log(1337, e, "Unable to create exam")
    Toast.makeText(this, "Unable to create exam. You should consider restarting or reinstalling the app", Toast.LENGTH_LONG).show()
    finish()
  }

  private fun showUpgradeDialog(appUserMetadata: QuestionsMetadata,
                                examConfig: ExamConfig,
                                examDisplayConfig: ExamDisplayConfig) {
    // Fills the number placeholder in the upgrade message.
    val questionCount = appUserMetadata.numberOfQuestions
    val content = String.format(App.get().getString(R.string.time_to_upgrade_message), questionCount)

    // Detaching the listener first stops this dismiss from finishing the activity while the prompt
    // is shown.
    loadingDialog?.setOnDismissListener(null)
    loadingDialog?.dismiss()
    loadingDialog = null

    // The dismiss listener runs for every way the prompt closes; this flag, set by the positive
    // button, tells it whether the user chose to upgrade.
    var upgraded = false

    MaterialDialog.Builder(this)
        .title(getString(R.string.time_to_upgrade))
        .content(content)
        .positiveText(R.string.upgrade_account)
        .negativeText(R.string.not_now)
        .onPositive { _, _ ->
          startActivity(UpgradeRouter.createUpgradeIntent(this, userAppMetadata))
          finish()

          upgraded = true
        }
        .dismissListener {
          // Choosing "not now" or dismissing the prompt still creates the exam, after the progress
          // dialog is shown again.
          if (!upgraded) {
            showLoadingDialog()
            fetchExam(examConfig, examDisplayConfig)
          }
        }
        .show()
  }

  private fun checkAppVersion() {
    checkForUpdates(App.get().cyriRo)
        .bindSingleToActivity(this)
        .subscribe({ fetchAccount() }, { Timber.e(it); Timber.log(1337, it, "Unable to check version"); fetchAccount() })
  }

  private fun showLoadingDialog() {
    loadingDialog?.dismiss()

    loadingDialog = Dialogs.showProgress(this, getString(R.string.loading_exam))
    // Closing the progress dialog, for example with back, abandons loading and closes the screen.
    loadingDialog?.setOnDismissListener {
      finish()
    }
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                            savedInstanceState: Bundle?): View {
    return inflater.inflate(R.layout.activity_load_exam, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    Timber.d("Loading exam")

    // An absent or null extra reads as false.
    retaking = intent.getBooleanExtra(EXTRA_RETAKING, false)

    val userAppMetadata = requireUserAppMetadata()
    // The first-launch flag is cleared and pinned so later reads see it turned off.
    if (userAppMetadata.shouldShowFirstLaunchMessage) {
      userAppMetadata.shouldShowFirstLaunchMessage = false
      SessionManager.pinUserAppMetadata(userAppMetadata)
    }

    backButton.setOnClickListener { onBackPressed() }
    showLoadingDialog()

    // The update check is skipped when offline.
    if (NetworkUtils.isConnected(this)) {
      checkAppVersion()
    } else {
      fetchAccount()
    }
  }

  override fun finish() {
    // Closes the progress dialog so it does not stay attached to a finishing activity.
    loadingDialog?.dismiss()
    super.finish()

    // The fade-out runs on every exit path, including errors and the upgrade route.
    overridePendingTransition(R.anim.do_nothing, R.anim.fade_out)
  }

  companion object Launcher {

    /**
     * Written by createRetakeIntent and read in onViewCreated.
     */
    const val EXTRA_RETAKING = "retaking"

    fun createIntent(context: Context): Intent {
      return Intent(context, LoadExamActivity::class.java)
    }

    /**
     * These keys must match the ones loadExam reads.
     */
    fun createIntent(context: Context, examConfig: ExamConfig, displayConfig: ExamDisplayConfig): Intent {
      return Intent(context, LoadExamActivity::class.java).apply {
        putExtra("exam_config", Parcels.wrap(examConfig))
        putExtra("display_config", Parcels.wrap(displayConfig))
      }
    }

    fun createRetakeIntent(context: Context, examConfig: ExamConfig, displayConfig: ExamDisplayConfig, retaking: Boolean?): Intent {
      return Intent(context, LoadExamActivity::class.java).apply {
        putExtra("exam_config", Parcels.wrap(examConfig))
        putExtra("display_config", Parcels.wrap(displayConfig))
        putExtra(EXTRA_RETAKING, retaking as Serializable?)
      }
    }
  }
}
