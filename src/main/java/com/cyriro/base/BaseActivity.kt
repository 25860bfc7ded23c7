/*
 * Gives every screen activity a shared start-up path. In onCreate it checks that SessionManager
 * holds both a current user and its metadata, unless requiresSession is overridden to false. On
 * failure, bailOut restarts the process into LaunchActivity. When the checks pass, it builds the
 * Gimbal, gets the subclass's root from onCreateView, installs it as the content view, and then
 * calls onViewCreated. The snackbar, the root accessors and the alias getters all read root or
 * SessionManager, so they work only after a successful onCreate.
 */
package com.cyriro.base

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.jakewharton.processphoenix.ProcessPhoenix
import com.cyriro.App
import com.cyriro.data.AppPreferences
import com.cyriro.exam.AppUserMetadata
import com.cyriro.exam.SessionManager
import com.cyriro.exam.UserAccount
import com.cyriro.feature.launch.LaunchActivity
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import timber.log.Timber

abstract class BaseActivity : AppCompatActivity() {

    /**
     * Read from the App singleton when the activity object is constructed, before onCreate runs.
     */
    protected val syncManager = App.instance.cyriRo
    protected val appPreferences = App.instance.prefs
    protected val brandConfigHelper = App.instance.brandConfig

    protected lateinit var root: View

    /**
     * Throws a NullPointerException when SessionManager holds no metadata, for example after
     * memory was cleared; hasSession guards this in onCreate.
     */
    fun requireUserAppMetadata(): AppUserMetadata {
        return SessionManager.userAppMetadata!!
    }

    fun requireCurrentUser(): UserAccount {
        return SessionManager.currentUser!!
    }

    /**
     * Defaults to true, so each subclass is session-gated unless it overrides this to false.
     */
    protected open fun requiresSession(): Boolean = true

    protected abstract fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View

    protected abstract fun onViewCreated(view: View, savedInstanceState: Bundle?)

    private fun hasSession(): Boolean {
        val user = SessionManager.currentUser
        val userAppMetadata = SessionManager.userAppMetadata

        return user != null && userAppMetadata != null
    }

    /**
     * Restarts the whole app process and opens LaunchActivity, rather than only finishing this
     * screen.
     */
    fun bailOut() {
        Timber.e("Bailing out, did not pass validation checks (probably something was cleared from memory)")
        ProcessPhoenix.triggerRebirth(this, LaunchActivity.Launcher.newIntent(this))
    }

    /**
     * Checked in [onCreate] when [requiresSession] is true; returning false calls [bailOut].
     */
    open fun restoreState(savedInstanceState: Bundle?): Boolean {
        return true
    }

    /**
     * Anchored on root, so it throws an uninitialized-property error if called before onCreate set
     * root.
     */
    fun snackbar(text: String, duration: Int = Snackbar.LENGTH_SHORT) {
        Snackbar.make(root, text, duration).show()
    }

    fun toast(text: String, duration: Int = Toast.LENGTH_SHORT) {
        Toast.makeText(this, text, duration).show()
    }

    protected fun rootView(): View = root

    protected fun context(): Context = this

    val context: Context get() = this
    val rootView: View get() = root
    val contentView: View get() = root
    fun anchorView(): View = root
    fun snackbarView(): View = root

    val currentUser: UserAccount get() = requireCurrentUser()
    fun currentUser(): UserAccount = requireCurrentUser()
    val userAppMetadata: AppUserMetadata get() = requireUserAppMetadata()
    fun userAppMetadata(): AppUserMetadata = requireUserAppMetadata()
    fun appMetadata(): AppUserMetadata = requireUserAppMetadata()
    val prefs: AppPreferences get() = appPreferences
    fun prefs(): AppPreferences = appPreferences
    fun sessionManager(): SessionManager = SessionManager

    fun showToast(text: String) = toast(text)
    fun showMessage(text: String, duration: Int = Snackbar.LENGTH_SHORT) = snackbar(text, duration)
    fun showSnackbar(text: String, duration: Int) = snackbar(text, duration)
    fun showError(text: String, duration: Int = Snackbar.LENGTH_SHORT) = snackbar(text, duration)
    /**
     * Falls back to toString when the throwable has no message, so the snackbar still gets some
     * text.
     */
    fun showError(error: Throwable, duration: Int = Snackbar.LENGTH_SHORT) = snackbar(error.message ?: error.toString(), duration)

    /**
     * Screens that set a title of their own return true.
     */
    open fun isCustomTitleEnabled(): Boolean = false

    /**
     * Looks a view up by id; subclasses may cache.
     */
    open fun getViewById(id: Int): View? = findViewById(id)

    /**
     * A PublishSubject: subscribers get only values emitted after they subscribe, with no replay
     * of the last loading state.
     */
    val loadingSubject: io.reactivex.subjects.Subject<Boolean> = io.reactivex.subjects.PublishSubject.create()

    /**
     * Lazy, so the provider is created on first use and bound to this activity's lifecycle for
     * AutoDispose.
     */
    val scopeProvider: AndroidLifecycleScopeProvider by lazy {
        AndroidLifecycleScopeProvider.from(this)
    }

    private lateinit var gimbal: com.commit451.gimbal.Gimbal

    protected fun startGimbal() = gimbal.lock()

    protected fun stopGimbal() = gimbal.unlock()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // restoreState runs only when a session exists. On bail out, root and gimbal are never
        // set, so snackbar, rootView and the gimbal methods would throw.
        if (requiresSession() && (!hasSession() || !restoreState(savedInstanceState))) {
            bailOut()
        } else {
            gimbal = com.commit451.gimbal.Gimbal(this)

            val inflater = layoutInflater
            // Passing null as the container means the subclass inflates its root without a parent
            // view group.
            root = onCreateView(inflater, null, savedInstanceState)

            // Set as content before onViewCreated, so findViewById and getViewById can find child
            // views inside that callback.
            setContentView(root)
            onViewCreated(root, savedInstanceState)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Exceptions thrown while saving state are ignored
        try {
            super.onSaveInstanceState(outState)
        } catch (e: Exception) {
        }

    }

    // Overridden only to suppress the RestrictedApi lint warning
    @SuppressLint("RestrictedApi")
    override fun startActivityForResult(intent: Intent?, requestCode: Int, options: Bundle?) {
        super.startActivityForResult(intent, requestCode, options)
    }

}
