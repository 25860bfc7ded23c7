/*
 * Shows the signed-in user's profile: premium tier, login details, avatar and subscription expiry,
 * plus actions to change the email, password or photo, upgrade, and log out. onViewCreated wires
 * the click handlers, draws the screen once through refreshAccountUi and registers with the event
 * bus. onDestroy unregisters from the bus. While registered, each AccountStateEvent or
 * UserUpdatedEvent redraws the screen through refreshAccountUi. Request code 0 is used by the
 * email-change screen and by the EasyImage gallery and camera pickers, and onActivityResult sends
 * picked images to uploadProfileImage. Name, avatar and deletion changes set RESULT_OK for the
 * caller.
 */
package com.cyriro.feature.profile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import com.afollestad.materialdialogs.MaterialDialog
import com.bumptech.glide.Glide
import com.cyriro.R
import com.cyriro.analytics.EventTracker
import com.cyriro.base.BaseActivity
import com.cyriro.billing.PremiumTier
import com.cyriro.exam.ServerTimeCache
import com.cyriro.exam.SessionManager
import com.cyriro.events.AccountStateEvent
import com.cyriro.state.UserUpdatedEvent
import com.cyriro.extensions.bindCompletableToActivity
import com.cyriro.extensions.bindSingleToActivity
import com.cyriro.extensions.getDisplayName
import com.cyriro.extensions.getLoginProvider
import com.cyriro.extensions.isAnonymous
import com.cyriro.extensions.setNewTaskFlags
import com.cyriro.extensions.setTextColorRes
import com.cyriro.feature.login.LoginActivity
import com.cyriro.feature.settings.ChangeEmailActivity
import com.cyriro.feature.settings.ChangePasswordActivity
import com.cyriro.feature.upgrade.PremiumPlan
import com.cyriro.feature.upgrade.UpgradeMode
import com.cyriro.support.DateFormats
import com.cyriro.support.EventBusRegistry
import com.cyriro.support.LoginManager
import com.cyriro.support.NetworkUtils
import com.cyriro.support.UpgradeRouter
import com.cyriro.ui.Dialogs

import io.reactivex.functions.Consumer

import java.io.File
import java.util.Date

import kotlinx.android.synthetic.main.activity_profile.*

import org.greenrobot.eventbus.Subscribe

import pl.aprilapps.easyphotopicker.DefaultCallback
import pl.aprilapps.easyphotopicker.EasyImage

import timber.log.Timber

class ProfileActivity : BaseActivity() {

    /**
     * Builds a plain explicit intent with no extras, and the caller starts it.
     */
    companion object Launcher {
        fun createIntent(context: Context) = Intent(context, ProfileActivity::class.java)
    }

    /**
     * A getter, so userAppMetadata is read again on every access and upgrade routing and expiry
     * use its current value.
     */
    private val subscriptionInfo get() = userAppMetadata

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedState: Bundle?): View {
        return inflater.inflate(R.layout.activity_profile, parent, false)
    }

    /**
     * The toolbar is set up first, then the views are drawn, then handlers are attached, and bus
     * registration comes last.
     */
    override fun onViewCreated(view: View, savedState: Bundle?) {
        findViewById<Toolbar>(R.id.toolbar).apply {
            setTitle(R.string.nav_profile)
            setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        }
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }

        refreshAccountUi()

        findViewById<TextView>(R.id.buttonRestoreOrUpgrade).setOnClickListener {
            openSubscriptionScreen()
        }

        // The picker is refused offline because a chosen gallery or camera image goes straight to
        // uploadProfileImage.
        profileLayout.setOnClickListener {
            if (!NetworkUtils.isConnected(this)) {
                showToast(getString(R.string.network_connection_required))
                return@setOnClickListener
            }
            showPhotoPickerDialog()
        }

        // Request code 0 is what onActivityResult checks to refresh the displayed name after this
        // screen returns RESULT_OK.
        buttonChangeEmail.setOnClickListener {
            startActivityForResult(ChangeEmailActivity.newIntent(this), 0)
        }

        findViewById<TextView>(R.id.buttonChangePassword).setOnClickListener {
            startActivity(ChangePasswordActivity.newIntent(this))
        }

        // Both this button and buttonSignUp go through confirmLogout, which opens login for
        // anonymous users instead of logging out.
        buttonLogoutCreateAccount.setOnClickListener {
            confirmLogout()
        }

        buttonSignUp.setOnClickListener {
            confirmLogout()
        }

        buttonAccountStatus.setOnClickListener {
            // The dialog is opened at the level of the plan mapped from the current premium
            // status, in UPGRADE mode.
            val premiumPlan = PremiumPlan.forStatus(UpgradeRouter.premiumStatus)
            EventTracker.logAccountStatus(premiumPlan)
            PremiumPathDialogFragment.newInstance(premiumPlan.level, UpgradeMode.UPGRADE)
                .show(supportFragmentManager, "premiumPath")
        }

        rootUpgrade.setOnClickListener {
            // The intent is built before the check, so requiresUpgrade only decides whether a
            // premium view is logged, and the screen opens either way.
            val intent = UpgradeRouter.upgradeIntent(this, subscriptionInfo)
            if (UpgradeRouter.requiresUpgrade(subscriptionInfo)) {
                EventTracker.logViewPremium()
            }
            startActivity(intent)
        }
        // Same rule as in refreshAccountUi: the upgrade row is hidden only for ULTIMATE.
        rootUpgrade.visibility = if (UpgradeRouter.premiumStatus == PremiumTier.ULTIMATE) {
            View.GONE
        } else {
            View.VISIBLE
        }

        // Paired with unregister in onDestroy so the bus drops this activity when it goes away.
        EventBusRegistry.register(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Any OK result with code 0 counts here, so a successful gallery or camera pick also
        // refreshes the name and sets RESULT_OK before EasyImage sees it.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            updateUsernameHeader()

            textUsername.text = currentUser.getDisplayName()
            setResult(Activity.RESULT_OK)
        }

        // Every result is handed on to EasyImage, whatever the request code, and EasyImage reports
        // through the callback below.
        EasyImage.handleActivityResult(requestCode, resultCode, data, this, object : DefaultCallback() {
            override fun onImagePickerError(error: Exception?, source: EasyImage.ImageSource?, requestCode: Int) {
                // The !! throws if EasyImage passes a null error.
                showPhotoError(error!!)
            }

            override fun onImagesPicked(imagesFiles: List<File>, source: EasyImage.ImageSource, requestCode: Int) {
                // Only the first file is uploaded, and any further picked files are ignored.
                uploadProfileImage(imagesFiles[0])
            }

            override fun onCanceled(source: EasyImage.ImageSource?, requestCode: Int) {
                super.onCanceled(source, requestCode)
                // Remove the file left behind by a cancelled camera capture
                if (source == EasyImage.ImageSource.CAMERA_IMAGE) {
                    EasyImage.lastlyTakenButCanceledPhoto(this@ProfileActivity)?.delete()
                }
            }
        })
    }

    /**
     * Unregistering before super stops bus events from redrawing views of a destroyed activity.
     */
    override fun onDestroy() {
        EventBusRegistry.unregister(this)
        super.onDestroy()
    }

    /**
     * Redraws every account view from UpgradeRouter.premiumStatus and currentUser. Because it runs
     * again on bus events, each branch sets both the shown and the hidden state of the views it
     * touches.
     */
    private fun refreshAccountUi() {
        textAccountStatus.visibility = View.VISIBLE
        rootUpgrade.visibility =
            if (UpgradeRouter.premiumStatus == PremiumTier.ULTIMATE) {
                View.GONE
            } else {
                View.VISIBLE
            }

        // A tier other than these three leaves the status text and the restore or upgrade button
        // as they were.
        when (UpgradeRouter.premiumStatus) {
            PremiumTier.FREE -> {
                textAccountStatus.setText(R.string.free)
                findViewById<TextView>(R.id.buttonRestoreOrUpgrade).visibility = View.VISIBLE
            }
            PremiumTier.CLASSIC -> {
                textAccountStatus.setText(R.string.classic)
                findViewById<TextView>(R.id.buttonRestoreOrUpgrade).visibility = View.VISIBLE
            }
            PremiumTier.ULTIMATE -> {
                textAccountStatus.setText(R.string.ultimate)
                findViewById<TextView>(R.id.buttonRestoreOrUpgrade).visibility = View.GONE
            }
            else -> {
            }
        }

        // Anonymous users get a fixed header, no email row and no logout button, and see the
        // anonymous account card instead.
        if (currentUser.isAnonymous()) {
            buttonLogoutCreateAccount.setText(R.string.create_account)
            textUsernameHeader.text = "Account Information"
            emailRoot.visibility = View.GONE
            buttonLogoutCreateAccount.visibility = View.GONE
            accountCardAnonUser.visibility = View.VISIBLE
            accountCardNonAnonUser.visibility = View.GONE
        } else {
            buttonLogoutCreateAccount.setText(R.string.logout)
            updateUsernameHeader()
            emailRoot.visibility = View.VISIBLE
            buttonLogoutCreateAccount.visibility = View.VISIBLE
            accountCardAnonUser.visibility = View.GONE
            accountCardNonAnonUser.visibility = View.VISIBLE
        }
        // The account information section, which holds the email and password actions, is shown
        // only when the login provider string equals "Email".
        if (currentUser.getLoginProvider() == "Email") {
            rootAccountInformation.visibility = View.VISIBLE
        } else {
            rootAccountInformation.visibility = View.GONE
        }

        // Profile photo
        profileLayout.setTextVisibleWithUser(true, currentUser)
        textUsername.text = currentUser.getDisplayName()
        textAccountType.text = currentUser.getLoginProvider()
        // Expiry is filled in later, once the server time arrives.
        loadExpiryInfo()
    }

    private fun uploadProfileImage(file: File) {
        // The progress dialog cannot be dismissed by the user, so it stays up until the upload
        // completes or fails.
        val progressDialog = Dialogs.showProgress(this, "Updating image", false)
        SessionManager.uploadAvatar(currentUser, file)
            .bindCompletableToActivity(this)
            .subscribe({
                progressDialog.dismiss()
                // Glide's photo cache directory is deleted before the avatar is redrawn.
                Glide.getPhotoCacheDir(this)?.deleteRecursively()
                profileLayout.setTextVisibleWithUser(true, currentUser)
                setResult(Activity.RESULT_OK)
            }, { error ->
                progressDialog.dismiss()
                showPhotoError(error)
            })
    }

    private fun showPhotoError(error: Throwable) {
        Timber.e(error)
        Toast.makeText(this, "Unable to add photo", Toast.LENGTH_SHORT).show()
    }

    /**
     * Anonymous users are sent to LoginActivity with 1. Others must confirm first, and only the
     * positive button logs them out.
     */
    private fun confirmLogout() {
        if (currentUser.isAnonymous()) {
            val intent = LoginActivity.createIntent(this, 1)
            startActivity(intent)
        } else {
            MaterialDialog.Builder(this)
                .title(R.string.logout)
                .content(R.string.logout_confirmation)
                .positiveText(R.string.yes)
                .onPositive({ _, _ -> logUserOut() })
                .negativeText(R.string.cancel)
                .show()
        }
    }

    /**
     * Shared error handler for loadExpiryInfo. It only logs, so on a failed time fetch the expiry
     * row keeps its previous state.
     */
    private object ErrorLogger : Consumer<Throwable> {
        override fun accept(error: Throwable) {
            Timber.e(error)
        }
    }

    private fun loadExpiryInfo() {
        // Days left are counted against server time, not the device clock.
        ServerTimeCache.fetchServerTime()
            .bindSingleToActivity(this)
            .subscribe(Consumer<Date> { serverTime ->
                val expiryDate = subscriptionInfo.licenseExpirationDate
                if (expiryDate != null) {
                    rootExpires.visibility = View.VISIBLE
                    textExpires.text = "Expires: ${DateFormats.dateFormat.format(expiryDate)}"
                    // For example, if daysBetween returns 7, the text reads "7 days left" (plural
                    // chosen with 7 as the quantity) in lipstick, while 8 takes textExpires'
                    // colours.
                    val daysLeft = DateFormats.daysBetween(expiryDate, serverTime).toInt()
                    textDaysLeft.text =
                        "$daysLeft ${resources.getQuantityString(R.plurals.days, daysLeft,
                            daysLeft)} left"

                    // Seven or fewer days, including zero or a negative count, turns the text red;
                    // more days show it like the expiry date.
                    if (daysLeft <= 7) {
                        textDaysLeft.setTextColorRes(R.color.lipstick)
                    } else {
                        textDaysLeft.setTextColor(textExpires.textColors)
                    }
                } else {
                    rootExpires.visibility = View.GONE
                }
            }, ErrorLogger)
    }

    private fun updateUsernameHeader() {
        textUsernameHeader.text = currentUser.getDisplayName()
    }

    private fun openSubscriptionScreen() {
        startActivity(UpgradeRouter.upgradeIntent(this, subscriptionInfo))
    }

    /**
     * On success the login screen opens with new-task flags and this activity finishes. On failure
     * the user stays here and sees a snackbar.
     */
    private fun logUserOut() {
        val progressDialog = Dialogs.showProgress(this, getString(R.string.logging_out), false)
        LoginManager.logOut().bindCompletableToActivity(this).subscribe({
            progressDialog.dismiss()
            val intent = LoginActivity.createIntent(this, 1)
            intent.setNewTaskFlags()
            startActivity(intent)
            finish()
        }, { error ->
            progressDialog.dismiss()
            Timber.e(error, "Failed to log out")
            Snackbar.make(rootView, "Unable to log out", Snackbar.LENGTH_LONG).show()
        })
    }

    private fun showPhotoPickerDialog() {
        val hasPhoto = currentUser.avatarImageFile != null
        val options = listOf(getString(R.string.choose_photo), getString(R.string.take_photo))
        // Delete is appended third, so index 2 exists only when an avatar file is set.
        val pickerOptions = if (hasPhoto) options + getString(R.string.delete) else options

        MaterialDialog.Builder(this)
            .title(R.string.add_profile_photo)
            .items(pickerOptions)
            .itemsCallback { _, _, which, _ ->
                when (which) {
                    0 -> {
                        val hasGallery = EasyImage.canDeviceHandleGallery(this)
                        if (hasGallery) {
                            // Gallery and camera both use request code 0, the same code
                            // onActivityResult checks for email changes.
                            EasyImage.openGallery(this, 0)
                        } else {
                            Toast.makeText(this, "No gallery app", Toast.LENGTH_SHORT).show()
                        }
                    }
                    1 -> EasyImage.openCamera(this, 0)
                    2 -> {
                        // Deletion is local: the field is cleared, the avatar is redrawn and the
                        // user is saved through SessionManager.saveUser, with no upload.
                        currentUser.avatarImageFile = null
                        profileLayout.setTextVisibleWithUser(true, currentUser)
                        SessionManager.saveUser(currentUser)
                        setResult(Activity.RESULT_OK)
                    }
                }
            }
            .negativeText(R.string.cancel)
            .show()
    }

    /**
     * Both handlers only redraw. With EventBus's default thread mode they run on the posting
     * thread, and refreshAccountUi touches views.
     */
    @Subscribe
    fun onEvent(event: AccountStateEvent) {
        refreshAccountUi()
    }

    @Subscribe
    fun onEvent(event: UserUpdatedEvent) {
        refreshAccountUi()
    }
}
