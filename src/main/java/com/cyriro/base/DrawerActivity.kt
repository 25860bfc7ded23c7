/*
 * Gives top-level screens a shared navigation drawer. Once the layout exists, onPostCreate binds
 * the NavigationView and DrawerLayout, adapts the readiness label and header logo to the brand
 * config, sets item indicators from prefs, the Intercom unread count and the premium tier, and
 * checks the current screen's item. Choosing an item closes the drawer and opens another screen,
 * settings, help, or login/profile. Event-bus handlers, registered in onViewCreated and dropped in
 * onDestroy, keep the login item, indicators and toolbar badge current.
 */
package com.cyriro.base

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.v4.content.ContextCompat
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import com.cyriro.App
import com.cyriro.R
import com.cyriro.billing.PremiumTier
import com.cyriro.exam.SessionManager
import com.cyriro.exam.UserAccount
import com.cyriro.extensions.isAnonymous
import com.cyriro.feature.dashboard.DashboardActivity
import com.cyriro.feature.login.LoginActivity
import com.cyriro.feature.practice.PracticeActivity
import com.cyriro.feature.profile.ProfileActivity
import com.cyriro.feature.readiness.ExamReadinessActivity
import com.cyriro.feature.settings.SettingsActivity
import com.cyriro.state.UnreadConversationCountEvent
import com.cyriro.state.HideSettingsIndicatorEvent
import com.cyriro.state.LoginState
import com.cyriro.state.SignUpState
import com.cyriro.state.UserUpdatedEvent
import com.cyriro.support.EventBusRegistry
import com.cyriro.support.IntercomManager
import com.cyriro.support.UpgradeRouter
import com.lanvivex.badge.BadgeDrawable
import com.lanvivex.badge.BadgeFactory
import org.greenrobot.eventbus.Subscribe
import java.util.HashMap

/**
 * Subclasses must be DashboardActivity, PracticeActivity or ExamReadinessActivity, and their
 * layout must contain navigationView and drawerLayout, or onPostCreate fails.
 */
abstract class DrawerActivity : BaseActivity() {

    /**
     * Assigned only in onPostCreate, yet read by the event handlers and navigation helpers, so
     * using them earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var navigationView: NavigationView
    private lateinit var drawerLayout: DrawerLayout
    /**
     * Stays null until setupToolbar runs, in which case unread-count events only update the help
     * indicator.
     */
    private var badgeDrawable: BadgeDrawable? = null

    private var viewCache: HashMap<Int, View?>? = null

    /**
     * Memoizes findViewById per id; a null result is stored but fails the null check next time, so
     * a missing view is searched for again on each call.
     */
    override fun getViewById(id: Int): View? {
        if (null == viewCache) {
            viewCache = HashMap()
        }
        var view: View? = viewCache!![id]
        if (view == null) {
            view = findViewById(id)
            viewCache!![id] = view
        }

        return view
    }

    protected fun setupToolbar(toolbar: Toolbar) {
        // Wraps the menu icon with a badge layer; the combined drawable becomes the navigation
        // icon, and the badge is kept for later count events.
        val result = BadgeFactory.createBadge(this, R.drawable.ic_menu_white_24dp)
        toolbar.navigationIcon = result.layers
        badgeDrawable = result.badge
        // Elvis binds tighter than the comparison, so this reads (count ?: 0) > 0: with no
        // Intercom client the count is 0 and the badge is hidden.
        result.badge.setVisible(IntercomManager.intercomClient?.unreadConversationCount ?: 0 > 0)
        result.badge.setBadgeColor(ContextCompat.getColor(this, R.color.booger))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Subscribes to the event bus; the matching unregister is in onDestroy.
        EventBusRegistry.register(this)
    }

    private fun updateLoginMenuItem(user: UserAccount?) {
        val menuItem = navigationView.menu.findItem(R.id.nav_login_create_account)
        // Shown for a missing or anonymous user so they can sign in; hidden for a signed-in
        // account.
        menuItem.isVisible = user == null || user.isAnonymous

    }

    protected fun setMenuItemVisible(visible: Boolean, id: Int) {
        val menuItem = navigationView.menu.findItem(id)
        // Toggles the item's action view, its indicator, rather than the item itself; the item
        // must have an action view.
        menuItem.actionView.visibility = if (visible) View.VISIBLE else View.GONE
    }

    protected fun openDrawer() {
        drawerLayout.openDrawer(GravityCompat.START)
    }

    private fun closeDrawer() {
        drawerLayout.closeDrawer(GravityCompat.START)
    }

    private fun startDashboard() {
        // Skips relaunching the screen already shown; the fade pair replaces the default
        // transition.
        if (this !is DashboardActivity) {
            startActivity(DashboardActivity.Launcher.createIntent(this))
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
    }

    private fun startPractice() {
        if (this !is PracticeActivity) {
            // isDailyPractice is true only for the FREE tier.
            val isDailyPractice = UpgradeRouter.premiumStatus == PremiumTier.FREE
            startActivity(PracticeActivity.Launcher.createIntent(this, isDailyPractice))
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
    }

    private fun startExamReadiness() {
        if (this !is ExamReadinessActivity) {
            startActivity(ExamReadinessActivity.createIntent(this))
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
    }

    private fun startSettings() {
        // Unlike the top-level screens, settings is always started and the current activity stays
        // in place.
        startActivity(Intent(this, SettingsActivity::class.java))
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    override fun onBackPressed() {
        // Back first closes an open drawer; only when it is closed does normal back handling run.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            closeDrawer()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        EventBusRegistry.unregister(this)
        super.onDestroy()
    }

    /**
     * User, sign-in and sign-up events all recompute the login item from the current session user.
     */
    @Subscribe
    fun onEvent(userUpdatedEvent: UserUpdatedEvent) = updateLoginMenuItem(SessionManager.currentUser)

    @Subscribe
    fun onEvent(holder: HideSettingsIndicatorEvent) = setMenuItemVisible(false, R.id.nav_settings)

    /**
     * A positive unread count shows both the help indicator and the toolbar badge; a count of 0
     * hides both.
     */
    @Subscribe
    fun onEvent(holder: UnreadConversationCountEvent) {
        setMenuItemVisible(holder.value > 0, R.id.nav_help)
        badgeDrawable?.setVisible(holder.value > 0)
    }

    @Subscribe
    fun onNavigationSignInEvent(event: LoginState) = updateLoginMenuItem(SessionManager.currentUser)

    @Subscribe
    fun onNavigationSignUpEvent(event: SignUpState) = updateLoginMenuItem(SessionManager.currentUser)

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        navigationView = findViewById(R.id.navigationView) as NavigationView
        drawerLayout = findViewById(R.id.drawerLayout) as DrawerLayout

        // set the nav label
        navigationView.menu.findItem(R.id.nav_exam_readiness)?.let {
            // Subject-focus brands label the readiness item with nav_subject_focus instead of
            // nav_exam_readiness.
            it.title = getString(if (App.getInstance().brandConfig.isSubjectFocus) R.string.nav_subject_focus else R.string.nav_exam_readiness)
        }

        // show only one of the header logos
        (navigationView.getHeaderView(0) as ViewGroup).let {
            // The header holds two logos; subject-focus brands hide logo and others hide
            // logoPartnership, so one remains.
            if (App.getInstance().brandConfig.isSubjectFocus) {
                it.findViewById<View>(R.id.logo).visibility = View.GONE
            } else {
                it.findViewById<View>(R.id.logoPartnership).visibility = View.GONE
            }
        }

        // set up the nav drawer items
        updateLoginMenuItem(SessionManager.currentUser)
        // Each handled item closes the drawer and returns true; unknown ids return false, leaving
        // the selection unhandled.
        navigationView.setNavigationItemSelectedListener(object : NavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
                closeDrawer()
                when (menuItem.itemId) {
                    R.id.nav_practice -> {
                        startPractice()
                        // Finishing only when switching screens means Back does not return to the
                        // screen just left.
                        if (this@DrawerActivity !is PracticeActivity) {
                            finish()
                        }
                        return true
                    }
                    R.id.nav_dashboard -> {
                        startDashboard()
                        if (this@DrawerActivity !is DashboardActivity) {
                            finish()
                        }
                        return true
                    }
                    R.id.nav_exam_readiness -> {
                        startExamReadiness()
                        if (this@DrawerActivity !is ExamReadinessActivity) {
                            finish()
                        }
                        return true
                    }
                    R.id.nav_settings -> {
                        startSettings()
                        return true
                    }
                    R.id.nav_help -> {
                        // Does nothing when no Intercom client exists.
                        IntercomManager.intercomClient?.displayHelpCenter()
                        return true
                    }
                    R.id.nav_login_create_account -> {
                        // Anonymous users, or no user at all, go to login; everyone else goes to their profile.
                        if (SessionManager.currentUser?.isAnonymous != false) {
                            closeDrawer()
                            val intent = LoginActivity.Navigator.createIntent(this@DrawerActivity, 1)
                            startActivity(intent)
                        } else {
                            closeDrawer()
                            val intent = ProfileActivity.Launcher.createIntent(this@DrawerActivity)
                            startActivity(intent)
                        }
                        return true
                    }
                    else -> return false
                }
            }
        })

        // show the indicators of the nav items
        setMenuItemVisible(IntercomManager.intercomClient?.unreadConversationCount ?: 0 > 0, R.id.nav_help)
        // Startup indicators: help follows the unread count, and settings and readiness follow
        // their prefs flags.
        setMenuItemVisible(prefs.isSettingsEnabled, R.id.nav_settings)
        setMenuItemVisible(prefs.isExamReadinessEnabled, R.id.nav_exam_readiness)
        // The practice indicator shows only for an unexpired, non-FREE premium status.
        setMenuItemVisible(!prefs.isExpired && UpgradeRouter.premiumStatus != PremiumTier.FREE, R.id.nav_practice)

        // Marks the current screen's item as checked; any other subclass reaches the throw below
        // and crashes at startup.
        if (this is DashboardActivity) {
            navigationView.setCheckedItem(R.id.nav_dashboard)
        } else if (this is PracticeActivity) {
            navigationView.setCheckedItem(R.id.nav_practice)
        } else if (this is ExamReadinessActivity) {
            navigationView.setCheckedItem(R.id.nav_exam_readiness)
        } else {
            throw IllegalStateException("you need to add the activity's selected icon here")
        }
    }

}
