/*
 * Splash screen that makes sure a user, that user's app metadata and the question bank exist
 * before sending the user on. When no metadata is in memory, it schedules the daily sync and loads
 * the user. First runs then initialize questions and restore purchases, while later runs sync with
 * the server, and every path ends in routeOnLaunch. routeOnLaunch sends users who are not
 * onboarded to onboarding, and everyone else by the intent's URI, its shortcut action, or to the
 * dashboard. Dashboard routing checks the license against server time and may hold the user on an
 * expired-access dialog, which the accessExpired flag brings back on resume.
 */
package com.cyriro.feature.launch

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.commit451.gimbal.Gimbal
import com.cyriro.App
import com.cyriro.R
import com.cyriro.base.BaseActivity
import com.cyriro.billing.BillingManager
import com.cyriro.billing.DefaultBillingCallback
import com.cyriro.billing.PremiumTier
import com.cyriro.config.ExamConfig
import com.cyriro.config.ExamDisplayConfig
import com.cyriro.exam.QuestionCache
import com.cyriro.exam.QuestionsMetadata
import com.cyriro.exam.ServerTimeCache
import com.cyriro.exam.SessionManager
import com.cyriro.exceptions.NoConnectionException
import com.cyriro.extensions.bindCompletableToActivity
import com.cyriro.extensions.bindSingleToActivity
import com.cyriro.feature.dashboard.DashboardActivity
import com.cyriro.feature.dashboard.HelpfulInfoActivity
import com.cyriro.feature.exam.ExamHistoryActivity
import com.cyriro.feature.exam.LoadExamActivity
import com.cyriro.feature.login.LoginActivity
import com.cyriro.feature.onboarding.OnboardingSplashActivity
import com.cyriro.feature.practice.PracticeActivity
import com.cyriro.feature.profile.ProfileActivity
import com.cyriro.feature.qotd.QuestionOfTheDayHistoryActivity
import com.cyriro.feature.readiness.ExamReadinessActivity
import com.cyriro.feature.settings.SettingsActivity
import com.cyriro.feature.wyzant.WyzantTutorActivity
import com.cyriro.routing.LaunchRouter
import com.cyriro.scheduling.DailySyncJob
import com.cyriro.scheduling.PromptPassFailJob
import com.cyriro.support.IntercomManager
import com.cyriro.support.NetworkUtils
import com.cyriro.support.ReminderScheduler
import com.cyriro.support.UpgradeRouter
import com.cyriro.ui.Dialogs
import io.reactivex.Completable
import io.reactivex.Single
import kotlinx.android.synthetic.main.activity_launch.*
import timber.log.Timber
import java.util.Date
import java.util.concurrent.TimeUnit

class LaunchActivity : BaseActivity() {

  /**
   * Builds a plain explicit intent for this activity, with no extras.
   */
  companion object Launcher {
    fun newIntent(context: Context): Intent {
      return Intent(context, LaunchActivity::class.java)
    }
  }

  /**
   * Created and locked in onViewCreated, and held for the activity's lifetime.
   */
  private lateinit var gimbal: Gimbal

  /**
   * Kept so that showAccessExpiredDialog can dismiss the previous dialog before building a new
   * one, which leaves at most one expired dialog open.
   */
  private var expiredDialog: MaterialDialog? = null

  /**
   * Set only by routeToDashboard when the license has expired. onResume then shows the dialog
   * again, for example when the user returns from the upgrade screen, since that route does not
   * finish this activity.
   */
  private var accessExpired: Boolean = false

  /**
   * LaunchRouter receives the URI as a string and calls back into one listener method. Most
   * targets start their screen with a fade and finish. onLink and onDefault go through
   * routeToDashboard instead, so the license check still applies to them.
   */
  private fun handleLaunchUri(uri: Uri) {
    LaunchRouter(object : LaunchRouter.LaunchRouterListener {
      override fun onLink(link: String) {
        routeToDashboard()
      }

      override fun onQotd() {
        val intent = PracticeActivity.Launcher.createIntent(this@LaunchActivity, true)
        startActivity(intent)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        finish()
      }

      override fun onUpgrade() {
        val intent = UpgradeRouter.buildIntent(
          this@LaunchActivity,
          userAppMetadata()
        )
        startActivity(intent)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        finish()
      }

      override fun onExamHistory() {
        startActivity(ExamHistoryActivity.createIntent(this@LaunchActivity))
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        finish()
      }

      override fun onQotdHistory() {
        startActivity(QuestionOfTheDayHistoryActivity.createIntent(this@LaunchActivity))
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        finish()
      }

      override fun onExamReadiness() {
        startActivity(ExamReadinessActivity.createIntent(this@LaunchActivity))
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        finish()
      }

      override fun onSettings() {
        startActivity(SettingsActivity.createIntent(this@LaunchActivity))
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        finish()
      }

      override fun onProfile() {
        val intent = ProfileActivity.Launcher.createIntent(this@LaunchActivity)
        startActivity(intent)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        finish()
      }

      override fun onWyzant() {
        val intent = WyzantTutorActivity.createIntent(this@LaunchActivity)
        startActivity(intent)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        finish()
      }

      override fun onHelpfulInfo() {
        startActivity(HelpfulInfoActivity.createIntent(this@LaunchActivity))
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        finish()
      }

      // onLogin and onSignUp build the same LoginActivity intent with the same 0 argument.
      override fun onLogin() {
        val intent = LoginActivity.createIntent(this@LaunchActivity, 0)
        startActivity(intent)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        finish()
      }

      override fun onSignUp() {
        val intent = LoginActivity.createIntent(this@LaunchActivity, 0)
        startActivity(intent)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        finish()
      }

      // The exam loader gets the current exam and display configs.
      override fun onLoadExam() {
        val intent = LoadExamActivity.createIntent(
            this@LaunchActivity,
            ExamConfig.current(),
            ExamDisplayConfig.current()
        )
        startActivity(intent)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        finish()
      }

      override fun onPractice() {
        val intent = PracticeActivity.Launcher.createIntent(this@LaunchActivity, false)
        startActivity(intent)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        finish()
      }

      override fun onDefault() {
        routeToDashboard()
      }
    }).route(uri.toString())
  }

  /**
   * A null metadata means no questions are stored on the device. That is the first-run path:
   * schedule the pass/fail prompt, restore purchases, then load questions. Non-null metadata
   * records its version on the user and moves on to syncWithServer.
   */
  private fun onMetadataLoaded(metadata: QuestionsMetadata?) {
    if (metadata == null) {
      // The interval is set in days and converted to milliseconds, so 3 days gives 259,200,000 ms.
      PromptPassFailJob.schedule(TimeUnit.DAYS.toMillis(brandConfigHelper.promptIntervalDays.toLong()))

      // connect to billing service so we can restore purchases, if any
      val billingService = BillingManager.getBillingService(this)
      // Without a billing service, restore is skipped but questions are still initialized.
      if (billingService != null) {
        billingService.connect(object : DefaultBillingCallback() {
          // Restore is requested only once the connection reports ready. Its result arrives in
          // onOwnedSkus.
          override fun onReady() {
            billingService.restore()
          }

          override fun onOwnedSkus(skus: List<String>) {
            val sku = BillingManager.premiumSku(this@LaunchActivity)
            val owns = skus.contains(sku)
            Timber.d("Users ultimate status: %b", owns)
            if (owns) {
              // Wrapped in defer so the blocking user and metadata lookups run only when the
              // Completable is subscribed, not when it is built.
              Completable.defer {
                val user = SessionManager.getUserOrFetch().blockingGet()
                val userAppMetadata = SessionManager.getUserAppMetadataOrCreate(user).blockingGet()
                // Records the ultimate tier for the owned SKU, with the current time as the
                // purchase date.
                UpgradeRouter.setPurchase(
                    this@LaunchActivity,
                    userAppMetadata,
                    sku,
                    PremiumTier.ULTIMATE,
                    false,
                    Date()
                )
                Completable.complete()
              }
                  .bindCompletableToActivity(this@LaunchActivity)
                  .subscribe({
                    Timber.d("IAP restored")
                  }, {
                    Timber.e(it)
                  })
            }
          }
        })
      }
      // Called straight after connect, without waiting for the restore, so restoring purchases and
      // loading questions proceed independently.
      initializeQuestions()
    } else {
      Timber.d("Questions found. Version: %s, Count: %d", metadata.version, metadata.numberOfQuestions)
      storeUserLink(metadata.version)
      syncWithServer()
    }
  }

  /**
   * Does nothing when there is no current user.
   */
  private fun storeUserLink(questionsVersion: String) {
    val user = SessionManager.currentUser
    if (user != null) {
      SessionManager.updateVersion(user, questionsVersion)
    }
  }

  /**
   * onlyPreCache only suppresses the tracker start. The Wyzant pre-caching and all routing below
   * run on every call.
   */
  private fun routeOnLaunch(onlyPreCache: Boolean = false) {
    App.getInstance().runInBackground(App.getInstance().wyzantHelper.checkAvailability(), "Pre-cached wyzant status")
    App.getInstance().runInBackground(App.getInstance().wyzantHelper.fetchTutors(), "Pre-cached wyzant tutors")

    val isOnboarded = App.getInstance().prefs.isOnboarded
    if (isOnboarded) {
      val data = intent.data
      val action = intent.action
      // A URI takes priority over an action, so an intent carrying both is routed by its URI.
      if (data != null) {
        handleLaunchUri(data)
      } else if (action != null) {
        handleShortcut(action)
      } else {
        routeToDashboard()
      }
    } else {
      // The flag is set before onboarding opens, so the next launch routes normally even if
      // onboarding is abandoned.
      App.getInstance().prefs.isOnboarded = true
      startActivity(OnboardingSplashActivity.createIntent(this))
      finish()
    }

    if (!onlyPreCache) {
      App.getInstance().tracker?.start()
    }
  }

  /**
   * The quick-10 and exam-history shortcuts start the dashboard before their target, which places
   * the dashboard under the target screen. Handled shortcuts finish without the license check. An
   * unknown action falls back to routeToDashboard, which does check the license.
   */
  private fun handleShortcut(action: String) {
    var handled = false
    if (action == getString(R.string.action_quick_10)) {
      handled = true
      startActivity(DashboardActivity.Launcher.createIntent(this))
      startActivity(LoadExamActivity.createIntent(this))
    } else if (action == getString(R.string.action_qotd)) {
      handled = true
      startActivity(PracticeActivity.Launcher.createIntent(this, true))
    } else if (action == getString(R.string.action_exam_history)) {
      handled = true
      startActivity(DashboardActivity.Launcher.createIntent(this))
      startActivity(ExamHistoryActivity.createIntent(this))
    }

    if (handled) {
      finish()
    } else {
      routeToDashboard()
    }
  }

  /**
   * Shows progress and saves question metadata. Success records the version on the user and
   * routes, and failure shows a message and closes the launch screen.
   */
  private fun initializeQuestions() {
    progress
        .animate()
        .alpha(1f)

    Timber.d("No questions on devices. Initializing questions")

    QuestionCache.loadAndSaveMetadata(applicationContext)
        .bindSingleToActivity(this)
        .subscribe({
          storeUserLink(it.version)
          routeOnLaunch()
        }, {
          Timber.e(it)
          showMessage("Unable to load questions")
          finish()
        })
  }

  /**
   * Uses the in-memory current user when there is one. Otherwise it fetches the user, which needs
   * a network connection. It then relaunches the app, ensures app metadata exists and emits the
   * questions metadata result, whose value may be null.
   */
  private fun loadUser() {
    Timber.d("Loading user")
    Single.defer {
      Timber.d("getting user")
      val user = SessionManager.observeCurrentUser()
          .blockingGet()
          .value ?: run {
        // When offline the fetch is not attempted. NoConnectionException reaches the error
        // handler, which picks the first-launch connect message for it.
        if (!NetworkUtils.isConnected(this)) {
          throw NoConnectionException()
        }
        SessionManager.getUserOrFetch().blockingGet()!!
      }

      relaunchApp()

      Timber.d("getting user metadata")
      val start = System.currentTimeMillis()
      // The lookup is timed. A start of 1000 ms and an end of 1250 ms logs 250ms.
      SessionManager.getUserAppMetadataOrCreate(user).blockingGet()

      Timber.tag("PerfMatters")
      Timber.d("From pin user app metadata - ${System.currentTimeMillis() - start}ms")
      Timber.d("getting questions metadata")
      QuestionCache.getMetadataResult()
    }
        .bindSingleToActivity(this)
        .subscribe({
          Timber.d("Got or created user on launch")
          ReminderScheduler.scheduleForUser(this, SessionManager.userAppMetadata!!)
          // A null value sends onMetadataLoaded down the first-run path.
          onMetadataLoaded(it.value)
        }, {
          Timber.e(it)
          // The message is chosen by error type: a missing connection gets the connect prompt, and
          // any other error gets the reinstall prompt.
          Toast.makeText(
              this,
              when (it) {
                is NoConnectionException -> "Please connect to launch the app for the first time."
                else -> "Unable to start app. Please reinstall"
              },
              Toast.LENGTH_LONG
          ).show()
          finish()
        })
  }

  /**
   * Syncs only when online and already onboarded. Success and failure both continue to
   * routeOnLaunch, so a failed sync never blocks the launch.
   */
  private fun syncWithServer() {
    if (NetworkUtils.isConnected(this) && App.getInstance().prefs.isOnboarded) {
      Timber.d("Attempting to sync")
      progress
          .animate()
          .alpha(1f)

      Completable.defer {
        syncManager.refreshMetadata()
        // An empty cached question list triggers a full reload of the question metadata, the same
        // load used on first run.
        if (QuestionCache.getCachedQuestions().blockingGet().isEmpty()) {
          Timber.d("Questions or metrics are empty. Re-initializing questions")
          QuestionCache.loadAndSaveMetadata(this).blockingGet()
        }
        Completable.complete()
      }
          .bindCompletableToActivity(this)
          .subscribe({
            Timber.d("Synced with server")
            routeOnLaunch()
          }, {
            Timber.e(it, "Cannot sync with server")
            routeOnLaunch()
          })
    } else {
      Timber.d("Not syncing since not connected")
      routeOnLaunch()
    }
  }

  /**
   * Expiry is compared with server time, not the device clock. An expiry on day 1 with server time
   * on day 2 is expired. A null expiry never is. An expired license clears the premium flags,
   * saves them with pinUserAppMetadata and shows the dialog. A failed time fetch closes the
   * activity without routing.
   */
  private fun routeToDashboard() {
    ServerTimeCache.fetchServerTime()
        .bindSingleToActivity(this)
        .subscribe({ serverTime ->
          val licenseExpirationDate = userAppMetadata()
              .licenseExpirationDate
          if (licenseExpirationDate != null && licenseExpirationDate.before(serverTime)) {
            progress.visibility = View.GONE
            accessExpired = true
            userAppMetadata().didPurchasePremium = false
            userAppMetadata().premiumPurchaseDate = null
            SessionManager.pinUserAppMetadata(userAppMetadata())
            showAccessExpiredDialog()
          } else {
            val intent = Intent(this, DashboardActivity::class.java)
            startActivity(intent)
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            finish()
          }
        }, { error ->
          Timber.e(error)
          finish()
        })
  }

  /**
   * Neither this dialog nor the confirmation can be dismissed by cancelling. Upgrading opens the
   * upgrade screen and leaves this activity in place. Cancelling the reset confirmation shows this
   * dialog again.
   */
  private fun showAccessExpiredDialog() {
    expiredDialog?.dismiss()

    expiredDialog = MaterialDialog.Builder(this)
        .title("Your access has expired!")
        .content("Your premium access has expired. Unlock Ultimate now to gain lifetime access to the latest content and enhance your studies. Or, start fresh. Clear your exam history and study for free.")
        .positiveText("Go Ultimate!")
        .negativeText("Study Free")
        .cancelable(false)
        .onPositive { _, _ ->
          val intent = UpgradeRouter.buildIntent(
              this@LaunchActivity,
              userAppMetadata()
          )
          startActivity(intent)
        }
        .onNegative { _, _ ->
          MaterialDialog.Builder(this@LaunchActivity)
              .title("Confirm Reset")
              .cancelable(false)
              .content("Resetting your progress will clear all past exam results, question metrics and user history. Do you want to continue?")
              .positiveText("Reset My Progress")
              .negativeText(R.string.cancel)
              .onPositive { _, _ ->
                wipeProgress()
              }
              .onNegative { _, _ ->
                showAccessExpiredDialog()
              }
              .show()
        }
        .show()
  }

  /**
   * On success, clearing the expiry and classic purchase date makes the next routeToDashboard see
   * a null expiry and open the dashboard. On failure, a snackbar offers a retry that calls this
   * method again.
   */
  private fun wipeProgress() {
    val dialog = Dialogs.showProgress(this, "Wiping data...", false)
    syncManager.clearAll()
        .bindCompletableToActivity(this)
        .subscribe({
          userAppMetadata().licenseExpirationDate = null
          userAppMetadata().classicPurchaseDate = null
          SessionManager.pinUserAppMetadata(userAppMetadata())
          dialog.dismiss()
          routeToDashboard()
        }, {
          Timber.e(it)
          dialog.dismiss()
          Snackbar.make(rootView, "Unable to reset progress", Snackbar.LENGTH_SHORT)
              .setAction(R.string.retry) {
                wipeProgress()
              }
              .show()
        })
  }

  /**
   * The intent returned by bootIntercom for the current user is what gets passed to App.relaunch.
   */
  private fun relaunchApp() {
    val intent = IntercomManager.bootIntercom(
        App.getInstance(),
        currentUser()
    )
    App.getInstance().relaunch(intent)
  }

  override fun isCustomTitleEnabled(): Boolean {
    return false
  }

  // The launch creates the session, so it must open without one.
  override fun requiresSession(): Boolean = false

  /**
   * The parent only supplies layout params, because attachToRoot is false and the caller attaches
   * the returned view.
   */
  override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View {
    return inflater.inflate(R.layout.activity_launch, parent, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    // Window.statusBarColor exists only from Lollipop on, so older devices and light-status-bar
    // brands keep the default colors.
    if (!App.getInstance().brandConfig.useLightStatusBar && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      val color = ContextCompat.getColor(this, R.color.primary)
      window.statusBarColor = color
      window.navigationBarColor = color
    }

    gimbal = Gimbal(this)
    gimbal.lock()

    Timber.d("Showing splash")
    // Null in-memory metadata means the session is not ready, which takes the full loadUser path.
    // Otherwise it routes straight away with tracking suppressed and relaunches.
    if (SessionManager.userAppMetadata == null) {
      // Scheduling only when no job is scheduled keeps repeated launches from stacking daily sync
      // jobs.
      if (!DailySyncJob.isScheduled()) {
        DailySyncJob.schedule()
      }

      loadUser()
    } else {
      routeOnLaunch(true)
      relaunchApp()
    }
  }

  /**
   * Brings the dialog back when the user returns from the upgrade screen while access is still
   * marked expired.
   */
  override fun onResume() {
    super.onResume()
    if (accessExpired) {
      showAccessExpiredDialog()
    }
  }
}
