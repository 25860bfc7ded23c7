/*
 * Runs the settings screen: it sets up the toolbar and list, connects every button and switch to
 * dialogs, pickers or other screens, and shows stored preferences taken from appMetadata().
 * refreshSettingsViews reads that metadata again and redraws every setting label; it runs on
 * creation, after picker callbacks, after activity results and when either subscribed event
 * arrives. loadVersions fetches the version manifest and the question metadata into two fields,
 * fills the version list, and version clicks then read those fields to choose between an in-place
 * import and a confirmed full installation. The activity registers with EventBusRegistry at the
 * end of onViewCreated and unregisters in onDestroy.
 */
package com.cyriro.feature.settings

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.app.TimePickerDialog
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.afollestad.materialdialogs.MaterialDialog
import com.getkeepsafe.taptargetview.TapTarget
import com.getkeepsafe.taptargetview.TapTargetView
import com.mikepenz.aboutlibraries.Libs
import com.mikepenz.aboutlibraries.LibsBuilder
import com.mikepenz.aboutlibraries.util.Colors
import com.cyriro.App
import com.cyriro.R
import com.cyriro.base.BaseActivity
import com.cyriro.exam.QuestionCache
import com.cyriro.exam.QuestionsMetadata
import com.cyriro.exam.ReminderFrequencies
import com.cyriro.exam.SessionManager
import com.cyriro.extensions.bindCompletableToActivity as bindToActivity
import com.cyriro.extensions.bindSingleToActivity as bindToActivity
import com.cyriro.extensions.getDisplayName
import com.cyriro.extensions.isAnonymous
import com.cyriro.extensions.setNewTaskFlags
import com.cyriro.extensions.startActivityWithFade
import com.cyriro.feature.login.LoginActivity
import com.cyriro.feature.profile.ProfileActivity
import com.cyriro.feature.version.RemoteContentUpdateActivity
import com.cyriro.feature.version.VersionAdapter
import com.cyriro.state.HideSettingsIndicatorEvent
import com.cyriro.state.PlaceholderStateB
import com.cyriro.state.PlaceholderStateC
import com.cyriro.support.DateFormats
import com.cyriro.support.EventBusRegistry
import com.cyriro.support.LoginManager
import com.cyriro.support.NetworkUtils
import com.cyriro.support.ReminderScheduler
import com.cyriro.support.UrlOpener
import com.cyriro.ui.Dialogs
import com.cyriro.ui.DividerDecoration
import com.cyriro.ui.TapTargetCallbacks
import com.cyriro.update.Version
import com.cyriro.update.VersionManifest
import com.cyriro.update.VersionUpdater

import io.reactivex.Single

import java.text.DateFormat
import java.util.Calendar
import java.util.Date

import kotlinx.android.synthetic.main.activity_settings.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import timber.log.Timber

/**
 * Holds the loaded manifest and metadata between the asynchronous load and later version clicks;
 * all other settings are read from appMetadata() each time they are shown.
 */
class SettingsActivity : BaseActivity() {

    /**
     * Assigned in onViewCreated before loadVersions runs, so the success callback that fills it
     * always finds it initialised.
     */
    private lateinit var adapterVersions: VersionAdapter
    /**
     * Null until loadVersions succeeds; installVersion reads it with !! to resolve the target and
     * to build the update screen's intent.
     */
    private var versionManifest: VersionManifest? = null
    /**
     * Assigned inside loadVersions' flatMap, before its success callback, which then stamps
     * lastVersionCheckDate on this same object.
     */
    private var questionsMetadata: QuestionsMetadata? = null

    companion object {

        /**
         * Shared by every instance; LONG style formats the scheduled exam date and SHORT style
         * formats both reminder times, each in the default locale.
         */
        private val dateFormat = DateFormat.getDateInstance(DateFormat.LONG)
        private val timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT)

        fun createIntent(context: Context): Intent {
            return Intent(context, SettingsActivity::class.java)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, bundle: Bundle?): View {
        // attachToRoot is false, so the inflated view is returned unattached.
        return inflater.inflate(R.layout.activity_settings, container, false)
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        toolbar.setTitle(R.string.nav_settings)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        toolbar.inflateMenu(R.menu.open_source_licenses)
        // Returns true only for the licenses item, so any other menu item is reported as not
        // handled.
        toolbar.setOnMenuItemClickListener { item ->
            if (item.itemId == R.id.action_open_source_licenses) {
                LibsBuilder()
                        .withAboutIconShown(true)
                        .withAboutDescription("Study Anywhere, Anytime")
                        .withActivityStyle(Libs.ActivityStyle.LIGHT_DARK_TOOLBAR)
                        .withAboutVersionShown(true)
                        .withActivityColor(Colors(ContextCompat.getColor(this, R.color.background_blue),
                                ContextCompat.getColor(this, R.color.background_blue_darker)))
                        .withFields(R.string::class.java.fields)
                        .start(this)
            } else {
                return@setOnMenuItemClickListener false
            }

            return@setOnMenuItemClickListener true
        }

        // Version clicks only arrive after loadVersions has filled the adapter, which happens
        // after questionsMetadata is assigned, so the questionsMetadata!! reads in the click path
        // find it set. Clicking the current version does nothing.
        adapterVersions = VersionAdapter { version ->
            Timber.d("Clicked version %s", version.version)
            if (isDifferentFromCurrentVersion(version)) {
                installVersion(version)
            }
        }
        listVersions.layoutManager = LinearLayoutManager(this)
        listVersions.adapter = adapterVersions
        listVersions.addItemDecoration(DividerDecoration(this))
        // Turned off so the list scrolls along with the enclosing scrollView rather than on its
        // own.
        listVersions.isNestedScrollingEnabled = false

        // Anonymous users can create an account, others can log out
        if (currentUser().isAnonymous) {
            buttonLogoutCreateAccount.setText(R.string.create_account)
        } else {
            buttonLogoutCreateAccount.setText(R.string.logout)
        }

        // Labels are filled from stored metadata first; the version check label is then set from
        // the cached metadata, and loadVersions later overwrites it with the current time once the
        // manifest arrives.
        refreshSettingsViews()
        loadLastVersionCheck()
        loadVersions()

        // setup reminders
        switchQotdReminder.setOnCheckedChangeListener { _, isChecked ->
            ReminderScheduler.setQotdEnabled(appMetadata(), isChecked)
            // Reads the switch itself, so the time button appears or hides as soon as the switch
            // moves.
            updateQotdVisibility()
        }
        buttonQotdReminder.setOnClickListener {
            // toggle() fires the checked-change listener above, so tapping the row has the same
            // effect as tapping the switch.
            switchQotdReminder.toggle()
        }

        // Profile
        accountCard.setOnClickListener {
            val intent = ProfileActivity.Launcher.createIntent(this)
            // Request code 2 is handled in onActivityResult, which refreshes the name only on
            // RESULT_OK.
            startActivityForResult(intent, 2)
        }

        // Frequency
        buttonStudyReminderFrequency.setOnClickListener {
            // Opens the picker with the stored frequency; request code 1 brings the chosen value
            // back in the "reminder_frequency" extra.
            val intent = ReminderFrequencyActivity.newIntent(this, appMetadata().studyTimeFrequency)
            startActivityForResult(intent, 1)
        }

        // Buttons
        buttonStudyNotificationTime.setOnClickListener {
            showStudyTimePicker()
        }
        buttonScheduledExamDate.setOnClickListener {
            showExamDatePicker()
        }
        buttonQotdNotificationTime.setOnClickListener {
            // The callback's argument is ignored; refreshSettingsViews reads the new qotdTime from
            // metadata.
            Dialogs.showExamTimePicker(this, appMetadata()) { _ ->
                refreshSettingsViews()
            }
        }
        buttonTermsOfService.setOnClickListener {
            UrlOpener(this).openTermsOfService()
        }
        buttonPrivacyPolicy.setOnClickListener {
            UrlOpener(this).openPrivacyPolicy()
        }
        buttonResetProgress.setOnClickListener {
            // Only the positive button calls resetProgress; cancelling leaves data untouched.
            MaterialDialog.Builder(this)
                    .title("Confirm Reset")
                    .content("Resetting your progress will clear all past exam results, question metrics and user history. Do you want to continue?")
                    .positiveText("Reset My Progress")
                    .negativeText(R.string.cancel)
                    .onPositive { _, _ -> resetProgress() }
                    .show()
        }
        buttonLogoutCreateAccount.setOnClickListener {
            // Anonymity is checked again at click time instead of relying on the label chosen when
            // the screen was built.
            if (currentUser().isAnonymous) {
                val intent = LoginActivity.Navigator.createIntent(this, 1)
                startActivity(intent)
            } else {
                MaterialDialog.Builder(this)
                        .title(R.string.logout)
                        .content(R.string.logout_confirmation)
                        .positiveText(R.string.yes)
                        .onPositive { _, _ -> logOut() }
                        .negativeText(R.string.cancel)
                        .show()
            }
        }

        // Starts with the profile text hidden; it is shown after the profile screen returns
        // RESULT_OK.
        profileView.setTextVisibleWithUser(false, currentUser())

        // The flag is cleared before the onboarding starts, so it runs only once each time it is
        // unlocked.
        if (prefs().isRateUnlocked) {
            prefs().isRateUnlocked = false
            showTapTargetOnboarding()
        }

        // Registered last, after the views are filled, so an event's refresh finds every view
        // ready.
        EventBusRegistry.register(this)
    }

    /**
     * Request codes 1 and 2 match the frequency and profile launches in onViewCreated. Any other
     * code is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            1 -> {
                if (resultCode == Activity.RESULT_OK) {
                    // A missing extra reads as 0; the frequency is stored and rescheduled before
                    // the refresh reads it back.
                    val frequency = data!!.getIntExtra("reminder_frequency", 0)
                    applyReminderFrequency(frequency)
                    refreshSettingsViews()
                }
            }
            2 -> {
                if (resultCode == Activity.RESULT_OK) {
                    refreshProfileName()
                    profileView.setTextVisibleWithUser(true, currentUser())
                }
            }
        }
    }

    override fun onDestroy() {
        // Unregistered before super so no event is delivered while the activity is being torn
        // down.
        EventBusRegistry.unregister(this)
        super.onDestroy()
    }

    @Subscribe
    fun onEvent(event: PlaceholderStateB) {
        refreshSettingsViews()
    }

    @Subscribe
    fun onEvent(event: PlaceholderStateC) {
        refreshSettingsViews()
    }

    private fun refreshSettingsViews() {
        // With no exam date set, the label prompts the user to tap instead of showing a date.
        val scheduledExamDate = appMetadata().scheduledExamDate
        if (scheduledExamDate == null) {
            textScheduledExamDate.text = getString(R.string.tap_to_set)
        } else {
            textScheduledExamDate.text = dateFormat.format(scheduledExamDate)
        }

        showReminderFrequency(appMetadata().studyTimeFrequency)

        val notificationTime = appMetadata().studyNotificationTime
        // A var because the same variable is reused below for the question-of-the-day time.
        var calendar = DateFormats.calendarOf(notificationTime)
        textStudyNotificationTime.text = timeFormat.format(calendar.time)

        val qotdEnabled = appMetadata().questionsOfTheDay
        // updateQotdVisibility at the end of this method reads the switch, so the switch must be
        // set first.
        switchQotdReminder.setCheckedUntriggered(qotdEnabled)

        val qotdTime = appMetadata().qotdTime
        // A null qotdTime shows the literal "None"; otherwise the stored value is widened to Long
        // before calendarOf converts it.
        if (qotdTime == null) {
            textQotdNotificationFrequency.text = "None"
        } else {
            calendar = DateFormats.calendarOf(qotdTime.toLong())
            textQotdNotificationFrequency.text = timeFormat.format(calendar.time)
        }
        updateQotdVisibility()

        refreshProfileName()
    }

    private fun showReminderFrequency(frequency: Int) {
        textStudyReminderFrequency.text = ReminderFrequencies.getFrequencyLabel(this, frequency)
    }

    private fun updateQotdVisibility() {
        val qotdEnabled = switchQotdReminder.isChecked
        buttonQotdNotificationTime.visibility = if (qotdEnabled) View.VISIBLE else View.GONE
    }

    private fun refreshProfileName() {
        if (currentUser().isAnonymous) {
            textProfileName.setText(R.string.account_information)
        } else {
            textProfileName.text = currentUser().getDisplayName()
        }
    }

    private fun resetProgress() {
        // Returns before any progress dialog opens, so offline taps show only the snackbar.
        if (!NetworkUtils.isConnected(this)) {
            showSnackbar("You must be connected to the internet to reset progress", Snackbar.LENGTH_LONG)
            return
        }

        val dialog = Dialogs.showProgress(this, "Wiping data...", false)
        // Both the success and the error paths dismiss the progress dialog before showing their
        // snackbar.
        App.get().cyriRo.clearAll()
                .bindToActivity(this)
                .subscribe({
                    dialog.dismiss()
                    Snackbar.make(snackbarView(), "Progress reset", Snackbar.LENGTH_SHORT).show()
                }, { throwable ->
                    Timber.e(throwable)
                    dialog.dismiss()
                    showSnackbar("Unable to reset progress. Please assure you have a working internet connection", Snackbar.LENGTH_LONG)
                })
    }

    private fun isDifferentFromCurrentVersion(version: Version): Boolean {
        // Compares version strings; questionsMetadata is set because the list is filled only after
        // it is loaded.
        return version.version != questionsMetadata!!.version
    }

    private fun installVersion(version: Version) {
        // Patch updates are imported in place with no prompt; any other change asks for
        // confirmation and hands off to RemoteContentUpdateActivity.
        val patch = VersionUpdater.isPatchUpdate(questionsMetadata!!.version, version.version!!)
        if (patch) {
            performMinorUpdate(version)
        } else {
            // The target comes from resolveLatest over the clicked version and the manifest's
            // list, and that target, not the clicked version, is passed to the update screen.
            val target = VersionUpdater.resolveLatest(version, versionManifest!!.versions)
            val dialog = MaterialDialog.Builder(this)
                    .title("Confirm Installation")
                    .content("Installing a new version overwrites previous exam history. Do you want to continue?")
                    .positiveText(R.string.update_positive)
                    .onPositive { _, _ ->
                        val intent = RemoteContentUpdateActivity.createIntent(this, versionManifest!!, target)
                        startActivityWithFade(intent)
                    }
                    .negativeText(R.string.cancel)
                    .build()
            dialog.show()
        }
    }

    private fun performMinorUpdate(minor: Version) {
        val dialog = Dialogs.showProgress(this, getString(R.string.updating), false)
        // On success loadVersions runs again, so the manifest and metadata are refetched and the
        // list is rebuilt around the newly imported version.
        App.get().versionChecker.importVersion(minor.version!!)
                .bindToActivity(this)
                .subscribe({
                    dialog.dismiss()
                    Snackbar.make(snackbarView(), "Updated version", Snackbar.LENGTH_SHORT).show()
                    loadVersions()
                }, { throwable ->
                    Timber.e(throwable)
                    dialog.dismiss()
                    Snackbar.make(snackbarView(), "Unable to perform minor update", Snackbar.LENGTH_SHORT).show()
                })
    }

    private fun bindLastVersionCheck(metadata: QuestionsMetadata) {
        val lastCheck = metadata.lastVersionCheckDate
        // With no recorded check, the "never" string fills the last_checked format; otherwise the
        // date is formatted with DateFormats.dateFormat.
        val text = if (lastCheck == null)
            String.format(getString(R.string.last_checked), getString(R.string.never))
        else
            String.format(getString(R.string.last_checked), DateFormats.dateFormat.format(lastCheck))
        textLastVersionCheck.text = text
    }

    private fun loadVersions() {
        // The spinner is hidden on both success and error paths.
        progressVersions.visibility = View.VISIBLE

        // Metadata is fetched inside flatMap, so questionsMetadata is assigned before the success
        // callback below reads it with !!.
        App.get().versionChecker.fetchManifest(true)
                .flatMap { versionManifest ->
                    questionsMetadata = QuestionCache.fetchMetadata().blockingGet()
                    return@flatMap Single.just(versionManifest)
                }
                .bindToActivity(this)
                .subscribe({ versionManifest ->
                    this.versionManifest = versionManifest
                    progressVersions.visibility = View.GONE
                    val currentVersionName = questionsMetadata!!.version
                    val versions = versionManifest.versions
                    // A null or empty list shows the versions_empty text and leaves the adapter
                    // unchanged.
                    if (versions == null || versions.isEmpty()) {
                        textVersions.visibility = View.VISIBLE
                        textVersions.setText(R.string.versions_empty)
                    } else {
                        adapterVersions.setVersionsWithCurrent(currentVersionName, versions)
                    }
                    // Set updated date after retrieved manifest is applied
                    questionsMetadata!!.lastVersionCheckDate = Date()
                    // The new date is set on the in-memory metadata object and the label is
                    // rebound from it.
                    bindLastVersionCheck(questionsMetadata!!)
                }, { throwable ->
                    Timber.e(throwable)
                    // On failure the list stays as it was and textVersions shows the load error.
                    progressVersions.visibility = View.GONE
                    textVersions.visibility = View.VISIBLE
                    textVersions.setText(R.string.version_load_error)
                })
    }

    private fun loadLastVersionCheck() {
        // Reads the cached metadata on its own, so the last check label appears without waiting
        // for the manifest fetch.
        QuestionCache.fetchMetadata()
                .bindToActivity(this)
                .subscribe({ bindLastVersionCheck(it) }, { Timber.e(it) })
    }

    private fun logOut() {
        val dialog = Dialogs.showProgress(this, getString(R.string.logging_out), false)
        LoginManager.logOut()
                .bindToActivity(this)
                .subscribe({
                    dialog.dismiss()
                    // The login intent gets the flags from setNewTaskFlags, then finish() closes
                    // this screen after launching it.
                    val intent = LoginActivity.Navigator.createIntent(this, 4)
                    intent.setNewTaskFlags()
                    startActivity(intent)
                    finish()
                }, { throwable ->
                    dialog.dismiss()
                    Timber.e(throwable, "Failed to log out")
                    Snackbar.make(snackbarView(), "Unable to log out", Snackbar.LENGTH_LONG).show()
                })
    }

    private fun showTapTargetOnboarding() {
        // Posted as sticky, so subscribers that register later still receive it.
        EventBus.getDefault().postSticky(HideSettingsIndicatorEvent())
        // Waits 500 ms, then scrolls to the bottom; smoothScrollTo clamps Int.MAX_VALUE to the
        // largest reachable offset.
        scrollView.postDelayed({
            scrollView.smoothScrollTo(0, Int.MAX_VALUE)
            // A second 500 ms delay lets the scroll settle, so the target appears about one second
            // after the screen opens.
            scrollView.postDelayed({
                val target = TapTarget.forView(findViewById(R.id.text_reset_progress), "Reset Progress", "You can now reset your progress")
                        .outerCircleColor(R.color.background_blue)
                        .targetRadius(86)
                TapTargetView.showFor(this@SettingsActivity, target, TapTargetCallbacks())
            }, 500)
        }, 500)
    }

    private fun showStudyTimePicker() {
        val notificationTime = appMetadata().studyNotificationTime
        val notificationCalendar = DateFormats.calendarOf(notificationTime)

        // The stored time is copied into a fresh Calendar so its hour and minute can seed the
        // picker.
        val calendar = Calendar.getInstance()
        calendar.time = notificationCalendar.time

        // The last argument is is24HourView, so the picker opens in 12-hour mode.
        val dialog = TimePickerDialog(this, TimePickerDialog.OnTimeSetListener { view, hourOfDay, minute ->
            val newNotificationTime = DateFormats.millisOf(hourOfDay, minute)
            appMetadata().studyNotificationTime = newNotificationTime
            SessionManager.pinUserAppMetadata(appMetadata())
            ReminderScheduler.scheduleStudyReminder(appMetadata())
            // A stored frequency of 0 is changed to 1, and applyReminderFrequency reschedules and
            // saves again.
            if (appMetadata().studyTimeFrequency == 0) {
                applyReminderFrequency(1)
            }
            refreshSettingsViews()
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false)
        dialog.show()
    }

    private fun showExamDatePicker() {
        // The helper saves the date; the callback only redraws the labels.
        Dialogs.showExamDatePicker(this, fragmentManager, appMetadata()) {
            refreshSettingsViews()
        }
    }

    private fun applyReminderFrequency(frequency: Int) {
        // Stores the value, reschedules from the updated metadata, then saves it; callers refresh
        // the views afterwards.
        appMetadata().studyTimeFrequency = frequency
        ReminderScheduler.scheduleStudyReminder(appMetadata())
        SessionManager.pinUserAppMetadata(appMetadata())
    }
}
