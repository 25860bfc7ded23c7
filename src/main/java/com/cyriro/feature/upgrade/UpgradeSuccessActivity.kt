/*
 * Confirms a purchase or restore: it picks the plan from UpgradeRouter's premium status and sets
 * the title, status and message text depending on whether the user is anonymous and whether the
 * purchase is new. Signed-in users get a dashboard button; anonymous users keep the layout's
 * default button text, and the same button sends them to login instead. Back and the toolbar close
 * icon both go to the dashboard as a new task.
 */
package com.cyriro.feature.upgrade

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.cyriro.R
import com.cyriro.base.BaseActivity
import com.cyriro.extensions.isAnonymous
import com.cyriro.extensions.setNewTaskFlags
import com.cyriro.feature.dashboard.DashboardActivity
import com.cyriro.feature.login.LoginActivity
import com.cyriro.support.UpgradeRouter

class UpgradeSuccessActivity : BaseActivity() {

    companion object Launcher {
        fun createIntent(context: Context, isNewPurchase: Boolean): Intent {
            return Intent(context, UpgradeSuccessActivity::class.java).apply {
                putExtra("isNewPurchase", isNewPurchase)
            }
        }
    }

    private val isNewPurchase by lazy(LazyThreadSafetyMode.NONE) {
        // The extra must be present, as createIntent sets it, or casting null throws.
        intent.extras?.get("isNewPurchase") as Boolean
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.activity_upgrade_success, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_close_slate_24dp)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            onBackPressed()
        }
        val premiumPlan = PremiumPlan.forStatus(UpgradeRouter.premiumStatus)

        if (currentUser.isAnonymous()) {
            findViewById<TextView>(R.id.textDescription).setText(R.string.thanks_for_upgrading)
        } else {
            if (isNewPurchase) {
                val message = SpannableStringBuilder()
                message.append("Thanks for upgrading to ")
                val colorSpan = ForegroundColorSpan(android.support.v4.content.ContextCompat.getColor(this, R.color.booger))
                // Kotlin evaluates arguments left to right, so start is the length before the name
                // is appended and end is the length after. With the 24-character prefix and a
                // 5-character name, the span covers 24 to 29. INCLUSIVE_EXCLUSIVE leaves text
                // appended later uncolored.
                message.setSpan(colorSpan, message.length, message.append(premiumPlan.name).length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                message.append(".\nTime to study!")
                findViewById<TextView>(R.id.textDescription).text = SpannedString(message)
            } else {
                findViewById<TextView>(R.id.textDescription).text = "Thanks for restoring your purchase"
            }
            findViewById<Button>(R.id.buttonCreateAccountOrGoToDashboard).setText(R.string.go_to_dashboard)
        }

        findViewById<TextView>(R.id.textStatus).text = "${premiumPlan.name} Unlocked"
        // Only restores change the title; new purchases keep the layout's title.
        if (!isNewPurchase) {
            findViewById<TextView>(R.id.textTitle).text = "Purchase Restored"
        }

        findViewById<Button>(R.id.buttonCreateAccountOrGoToDashboard).setOnClickListener {
            if (!currentUser.isAnonymous()) {
                goToDashboard()
            } else {
                // The login screen starts as a new task and this screen finishes, so back does not
                // return here.
                LoginActivity.createIntent(this, 1).let {
                    it.setNewTaskFlags()
                    startActivity(it)
                    finish()
                }
            }
        }
    }

    private fun goToDashboard() {
        val intent = DashboardActivity.createIntent(this)
        intent.setNewTaskFlags()
        startActivity(intent)
        finish()
    }

    override fun onBackPressed() {
        goToDashboard()
    }

}
