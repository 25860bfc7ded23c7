/*
 * Screen that grants bonus free questions for four social actions: following on Twitter,
 * mentioning on Facebook, liking on Facebook and rating the app. Each button opens its target and
 * sets that action's flag and date on userAppMetadata. It then calls applyUnlock with the amount
 * from brandConfig, which requests the unlock, pins the metadata and rebinds the button states one
 * second later. The Facebook mention reward is granted only after a successful share or on the
 * fallback path when the share dialog can't be shown. Share results arrive through
 * onActivityResult, which forwards them to the callback manager created in onViewCreated.
 */
package com.cyriro.feature.dashboard

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.share.Sharer
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog
import com.cyriro.App
import com.cyriro.R
import com.cyriro.base.BaseActivity
import com.cyriro.exam.AppUserMetadata
import com.cyriro.exam.QuestionMetricsCache
import com.cyriro.exam.SessionManager
import com.cyriro.support.FacebookIntents
import com.cyriro.support.PlayStoreHelper
import timber.log.Timber
import kotlinx.android.synthetic.main.activity_unlock_more.*
import java.util.Date

class UnlockMoreActivity : BaseActivity() {

    /**
     * Builds an explicit intent that starts this screen.
     */
    companion object Launcher {
        fun createIntent(context: Context): Intent {
            return Intent(context, UnlockMoreActivity::class.java)
        }
    }

    private lateinit var callbackManager: CallbackManager
    private lateinit var shareDialog: ShareDialog
    /**
     * Reads App.instance.brandConfig again on every access.
     */
    private val brandConfig get() = App.instance.brandConfig
    /**
     * Constructed with the activity, so it posts to that thread's looper; used only for the
     * delayed rebind.
     */
    private val handler = android.os.Handler()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.activity_unlock_more, container, false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Relies on onViewCreated having initialized callbackManager; this forwarding is what
        // delivers share results to the callback registered below.
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        callbackManager = CallbackManager.Factory.create()
        shareDialog = ShareDialog(this)
        // Only a successful share grants the mention reward; cancelling or an error grants
        // nothing.
        shareDialog.registerCallback(callbackManager, object : FacebookCallback<Sharer.Result> {
            override fun onSuccess(result: Sharer.Result) {
                Timber.d("User posted to facebook")
                grantFacebookReward()
            }

            override fun onCancel() {

            }

            override fun onError(e: FacebookException) {
                Timber.e(e)
            }
        })
        toolbar.setTitle(R.string.unlock_more_practice)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        // The follow is recorded and rewarded whenever this handler runs, even when
        // openTwitterPage only shows its toast.
        buttonFollowOnTwitter.setOnClickListener {
            openTwitterPage()
            userAppMetadata.isTwitterFollowUnlocked = true
            userAppMetadata.bonusUnlockTwitterFollowDate = Date()
            applyUnlock(brandConfig.twitterFollowAmount)
        }

        buttonMentionOnFacebook.setOnClickListener {
            // When the dialog can be shown, the reward waits for onSuccess; otherwise the Facebook
            // app is opened and the reward is granted at once.
            if (ShareDialog.canShow(ShareLinkContent::class.java)) {
                Timber.d("Showing share dialog")
                // The shared link is the Play Store URL, and the quote is the formatted string
                // filled with the app name.
                val playStoreUrl = PlayStoreHelper.instance.getPlayStoreUrl(this@UnlockMoreActivity)
                val shareLinkContent = ShareLinkContent.Builder()
                        .setQuote(String.format(getString(R.string.facebook_mention_quote), getString(R.string.app_name)))
                        .setContentUrl(Uri.parse(playStoreUrl))
                        .build()
                shareDialog.show(shareLinkContent)
            } else {
                Timber.d("Can't share content, falling back to opening facebook")
                openFacebookApp()
                grantFacebookReward()
            }
        }

        buttonFacebookLike.setOnClickListener {
            openFacebookPage()
            userAppMetadata.isFacebookLikeUnlocked = true
            userAppMetadata.bonusUnlockFacebookLikeDate = Date()
            applyUnlock(brandConfig.facebookLikeAmount)
        }

        buttonRateUs.setOnClickListener {
            PlayStoreHelper.instance.openPlayStore(this)
            userAppMetadata.isRateUnlocked = true
            userAppMetadata.bonusUnlockRateDate = Date()
            applyUnlock(brandConfig.rateAmount)
        }

        // Actions whose configured amount is 0 are hidden, but bindStatus below still sets their
        // state.
        if (App.instance.brandConfig.twitterFollowAmount == 0) {
            buttonFollowOnTwitter.visibility = View.GONE
        }

        if (App.instance.brandConfig.facebookMentionAmount == 0) {
            buttonMentionOnFacebook.visibility = View.GONE
        }

        if (App.instance.brandConfig.facebookLikeAmount == 0) {
            buttonFacebookLike.visibility = View.GONE
        }

        if (App.instance.brandConfig.rateAmount == 0) {
            buttonRateUs.visibility = View.GONE
        }

        bindStatus(userAppMetadata)
    }

    /**
     * For each action, an unlocked flag disables the button and shows the thank-you text;
     * otherwise the button is enabled and the configured amount is shown, e.g. a rateAmount of 5
     * gives "5 Available".
     */
    private fun bindStatus(userAppMetadata: AppUserMetadata) {
        val brandConfig = App.instance.brandConfig

        if (userAppMetadata.isTwitterFollowUnlocked) {
            buttonFollowOnTwitter.isEnabled = false
            textTwitterFollowQuestionAmount.text = getString(R.string.thank_you)
        } else {
            buttonFollowOnTwitter.isEnabled = true
            textTwitterFollowQuestionAmount.text = formatAvailable(brandConfig.twitterFollowAmount)
        }

        if (userAppMetadata.isFacebookMentionUnlocked) {
            buttonMentionOnFacebook.isEnabled = false
            textFacebookMentionQuestionAmount.text = getString(R.string.thank_you)
        } else {
            buttonMentionOnFacebook.isEnabled = true
            textFacebookMentionQuestionAmount.text = formatAvailable(brandConfig.facebookMentionAmount)
        }

        if (userAppMetadata.isFacebookLikeUnlocked) {
            buttonFacebookLike.isEnabled = false
            textFacebookLikeQuestionAmount.text = getString(R.string.thank_you)
        } else {
            buttonFacebookLike.isEnabled = true
            textFacebookLikeQuestionAmount.text = formatAvailable(brandConfig.facebookLikeAmount)
        }

        if (userAppMetadata.isRateUnlocked) {
            buttonRateUs.isEnabled = false
            textRateUsQuestionAmount.text = getString(R.string.thank_you)
        } else {
            buttonRateUs.isEnabled = true
            textRateUsQuestionAmount.text = formatAvailable(brandConfig.rateAmount)
        }
    }

    private fun formatAvailable(amount: Int): String {
        return "$amount Available"
    }

    private fun applyUnlock(amount: Int) {
        // ignoreElement turns the unlock result into a Completable handed to App for subscription;
        // nothing waits for it, so refreshAfterUnlock runs right away.
        App.instance.subscribeCompletable(QuestionMetricsCache.instance.unlockFreeQuestions(amount).ignoreElement())

        refreshAfterUnlock()
    }

    private fun refreshAfterUnlock() {
        // Clears the used-up state, since more free questions were just requested, then passes the
        // changed metadata to SessionManager.
        userAppMetadata.experiencedAllFreeQuestions = false
        SessionManager.pinUserAppMetadata(userAppMetadata)

        // For one second after a grant, the buttons still show their previous enabled state.
        handler.postDelayed({ bindStatus(userAppMetadata) }, 1000)
    }

    private fun openFacebookApp() {
        try {
            // If no activity handles the app intent, the Facebook website is opened in a browser
            // instead.
            val intent = FacebookIntents.getFacebookAppIntent(packageManager, "")
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/")))
        }
    }

    private fun openFacebookPage() {
        try {
            // A missing browser shows a toast, but the like handler still records and grants the
            // reward.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplepage")))
        } catch (e: ActivityNotFoundException) {
            showToast("No browser on device")
        }
    }

    private fun openTwitterPage() {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/examplepage")))
        } catch (e: ActivityNotFoundException) {
            showToast("No browser on device")
        }
    }

    /**
     * Shared by the share-success callback and the no-dialog fallback, so both record the mention
     * the same way.
     */
    private fun grantFacebookReward() {
        userAppMetadata.isFacebookMentionUnlocked = true
        userAppMetadata.bonusUnlockFacebookMentionDate = Date()

        applyUnlock(brandConfig.facebookMentionAmount)
    }

}
