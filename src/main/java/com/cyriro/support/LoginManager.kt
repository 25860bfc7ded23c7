/*
 * Runs the account transitions (log out, sign up and log in) as deferred Completables that block
 * on Parse and cache calls once subscribed. Each one updates SessionManager's current user and app
 * metadata and then rebuilds local state. Log out and log in wipe cyriRo data and rebuild question
 * metrics, and log in also reconciles the content version with the cloud and schedules a full
 * sync. Sign up and log in copy profile details and the avatar from a linked Twitter or Facebook
 * account, save the user when needed, post a sticky state event and boot Intercom.
 */
package com.cyriro.support

import com.parse.ParseFile
import com.parse.ParseObject
import com.parse.ParseUser
import com.parse.twitter.ParseTwitterUtils
import com.cyriro.App
import com.cyriro.analytics.EventTracker
import com.cyriro.download.FileDownloader
import com.cyriro.facebook.FacebookManager
import com.cyriro.exam.QuestionCache
import com.cyriro.exam.QuestionMetricsCache
import com.cyriro.exam.SessionManager
import com.cyriro.exam.UserAccount
import com.cyriro.twitter.TwitterClient
import com.cyriro.extensions.postStickyOnMainThread
import com.cyriro.scheduling.CreateAccountReminderJob
import com.cyriro.scheduling.SyncAllJob
import com.cyriro.state.LoginState
import com.cyriro.state.SignUpState
import com.cyriro.update.ContentUpdater
import com.cyriro.update.VersionUpdater
import com.lanvivex.synthesize.ParseHelper
import io.reactivex.Completable
import org.greenrobot.eventbus.EventBus

import java.util.ArrayList
import java.util.Date

object LoginManager {
    /**
     * The background logout is awaited and its error rethrown, so the Completable fails before any
     * local state is cleared.
     */
    fun logOut() = Completable.defer {
        val completionTask = ParseUser.logOutInBackground()
        completionTask.waitForCompletion()
        if (completionTask.error != null) {
            throw completionTask.error
        }

        SessionManager.setCurrentUser(null)
        SessionManager.setUserAppMetadata(null)

        // Re-boot Intercom
        val user = SessionManager.getUserOrFetch().blockingGet()
        // Intercom boots with the user fetched after the session was cleared; the boot runs as its
        // own subscription, not as part of this Completable.
        App.instance.subscribeCompletable(IntercomManager.bootIntercom(App.instance, user))

        // Local data is deleted, then metrics are rebuilt from the cached questions for the
        // signed-out app.
        App.instance.cyriRo.deleteData().blockingGet()
        QuestionMetricsCache.saveQuestions(QuestionCache.getCachedQuestions().blockingGet().values)
        ParseSync.clearCurrentUser()

        Completable.complete()
    }

    fun signUp(parseUser: ParseUser) = Completable.defer {
        timber.log.Timber.d("onSignUp")
        // The cast requires Parse to hand back a UserAccount; any other ParseUser throws
        // ClassCastException and fails the Completable.
        val user = parseUser as UserAccount
        // signedUp is stamped before the save so it is stored with the account and later sent to
        // Intercom as Signed Up_at.
        user.signedUp = Date()
        SessionManager.setCurrentUser(user)
        // Linking runs before saveUser so any name, email or avatar it copies goes into the same
        // save; its Boolean result is ignored because the user is saved anyway.
        linkSocialAccount(user)
        SessionManager.saveUser(user)
        CreateAccountReminderJob.schedule()

        // Sticky, so a screen that subscribes later still receives the sign-up state.
        EventBus.getDefault().postStickyOnMainThread(SignUpState())

        startIntercom(user)
        // The log records whether a Facebook id or a Twitter link ended up on the new user.
        EventTracker.logAccountCreated(user.email, user.facebookId != null, ParseTwitterUtils.isLinked(user))

        Completable.complete()
    }

    fun logIn(parseUser: ParseUser, versionChecker: ContentUpdater) = Completable.defer {
        timber.log.Timber.d("onLogin")
        // The local content version falls back to VersionUpdater.maxVersion when question metadata
        // cannot be read.
        val metadataResult = QuestionCache.getMetadataResult().blockingGet()
        var version = VersionUpdater.maxVersion
        if (metadataResult.isSuccess()) {
            version = metadataResult.value.version
        }

        val user = parseUser as UserAccount
        SessionManager.setCurrentUser(user)
        // Only the signed-in user's app metadata stays on the device.
        ParseObject.unpinAll("UserAppMetadata")
        val metadata = SessionManager.fetchUserAppMetadata(user).blockingGet()
        metadata.isLaunchedAppBefore = true
        SessionManager.setUserAppMetadata(metadata)
        SessionManager.pinUserAppMetadata(metadata)

        // Local data is deleted before the version check, and each branch below then refills it.
        App.instance.cyriRo.deleteData().blockingGet()
        val cloudVersion = metadata.currentContentVersion
        // E.g. local 5 and cloud 6 starts an import of 6; a null cloud version or a matching one
        // only rebuilds metrics from the cached questions.
        if (cloudVersion != null && !VersionUpdater.isSameVersion(version, cloudVersion)) {
            timber.log.Timber.d("User is on a different version in cloud: $cloudVersion local version: $version")
            versionChecker.importVersionWithFallback(cloudVersion)
                .subscribe()
            // A version the store lacks is not imported, and the questions installed keep their
            // version: their metrics are rebuilt as below.
            if (metadata.currentContentVersion != cloudVersion) {
                QuestionMetricsCache.saveQuestions(QuestionCache.getCachedQuestions().blockingGet().values)
            }
        } else {
            val questions = QuestionCache.getCachedQuestions().blockingGet().values
            QuestionMetricsCache.saveQuestions(questions)
        }

        App.instance.cyriRo.clearCloudUpdates().blockingGet()
        // The app metadata's dropped save, with the content version recorded above, is queued again.
        SessionManager.pinUserAppMetadata(metadata)

        ParseSync.setCurrentUser(user)

        // Link the account with social accounts
        val modified = linkSocialAccount(user)

        // Only a successful social refresh marks the user modified, so a plain email login skips
        // this save.
        if (modified) {
            timber.log.Timber.d("User modified, saving in background")
            SessionManager.saveUser(user)
        }

        // No sync is required at this point
        App.instance.prefs.setSyncRequired(false)

        // Update state
        EventBus.getDefault().postStickyOnMainThread(LoginState())

        // Intercom boots now, so its attributes reflect the data present before SyncAllJob brings
        // back server progress.
        startIntercom(user)
        // The device's progress was deleted above; the user's exams, answers and history come back from the server.
        SyncAllJob.schedule()

        Completable.complete()
    }

    /**
     * Twitter takes precedence when both are present; an entry lacking screen_name or access_token
     * throws at !!, outside the try blocks, and fails the calling Completable.
     */
    private fun linkSocialAccount(user: UserAccount): Boolean {
        // Link the account if we have auth data
        val authData = ParseHelper.getAuthData(user)
        val twitterAuth = authData["twitter"]
        val facebookAuth = authData["facebook"]
        if (twitterAuth != null) {
            val screenName = twitterAuth["screen_name"]!!
            return loginTwitter(user, screenName)
        }
        else if (facebookAuth != null) {
            val authToken = facebookAuth["access_token"]!!
            return loginFacebook(user, authToken)
        }

        // No Twitter or Facebook auth data means the user was not changed.
        return false
    }

    /**
     * Returns true once the display name, and the avatar if a screen name came back, is set; any
     * exception is logged and returns false, but changes already made stay on the user.
     */
    private fun loginTwitter(user: UserAccount, screenName: String): Boolean {
        try {
            val twitter = ParseTwitterUtils.getTwitter()
            // The Parse Twitter consumer credentials are handed to TwitterClient before the
            // profile fetch.
            TwitterClient.setCredentials(twitter.consumerKey, twitter.consumerSecret)

            val twitterUser = TwitterClient.fetchProfile(screenName).blockingGet()
            user.displayName = twitterUser.name

            // Fetch the Twitter avatar
            val imageScreenName = twitterUser.screenName
            if (imageScreenName != null) {
                val fileDownloader = FileDownloader(okhttp3.OkHttpClient.Builder())
                // The $SCREEN_NAME token in the URL template is replaced by the fetched profile's
                // screen name.
                val imageUrl = "https://twitter.com/\$SCREEN_NAME/profile_image?size=original".replace("\$SCREEN_NAME", imageScreenName)
                val image = fileDownloader.download(imageUrl).blockingGet()

                val avatar = ParseFile(image)
                user.avatarImageFile = avatar
            }
            return true
        }
        catch (e: Exception) {
            timber.log.Timber.e(e)
            return false
        }
    }

    /**
     * Sets the token, reads the signed-in Facebook user's id, then fetches that id's profile to
     * fill the user's fields; any exception returns false and keeps the fields set before it.
     */
    private fun loginFacebook(user: UserAccount, accessToken: String): Boolean {
        timber.log.Timber.d("Initializing Facebook user")

        try {
            FacebookManager.setAccessToken(accessToken)

            // Refresh data from Facebook
            val me = FacebookManager.fetchUser().blockingGet()
            // A missing id throws here, before any user field is written, and is caught below.
            val facebookId = me.id!!
            val facebookUser = FacebookManager.fetchUserById(facebookId).blockingGet()
            user.facebookId = facebookId
            user.firstName = facebookUser.firstName
            user.lastName = facebookUser.lastName
            user.displayName = facebookUser.name
            // The email is lowercased; a profile with no email clears any email the user had.
            user.email = facebookUser.email?.toLowerCase()

            // Fetch the Facebook avatar
            val data = FacebookManager.fetchPicture().blockingGet()
            val fileDownloader = FileDownloader(okhttp3.OkHttpClient.Builder())
            // With no picture URL the avatar stays unchanged, but the method still returns true.
            data.url?.let {
                val image = fileDownloader.download(it).blockingGet()
                val avatar = ParseFile(image)
                user.avatarImageFile = avatar
            }
            return true
        }
        catch (e: Exception) {
            timber.log.Timber.e(e)
            return false
        }
    }

    /**
     * The boot is handed to App.subscribeCompletable rather than chained, so login and sign-up do
     * not wait on Intercom.
     */
    private fun startIntercom(user: UserAccount) {
        App.instance.subscribeCompletable(IntercomManager.bootIntercom(App.instance, user))
    }

    /**
     * Requests the public profile and email, the fields that loginFacebook reads.
     */
    fun getFacebookPermissions(): List<String> {
        val permissions = ArrayList<String>()
        permissions.add("public_profile")
        permissions.add("email")
        return permissions
    }
}
