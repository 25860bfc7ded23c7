/*
 * Shows a tappable premium-upgrade banner whose title, color and visibility are decided once, at
 * construction, from a settings flag and the user's premium tier. All four constructors run the
 * same setup: inflate the layout, pick a title, wire a click that opens the upgrade screen, then
 * either hide the banner or turn it into an orange near-expiry prompt for CLASSIC users. While
 * attached to a window, the view is registered on the event bus, and an update or
 * upgrade-completed event hides it.
 */
package com.cyriro.view

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.cyriro.App
import com.cyriro.R
import com.cyriro.billing.PremiumTier
import com.cyriro.exam.ServerTimeCache
import com.cyriro.exam.SessionManager
import com.cyriro.state.UpgradeCompletedEvent
import com.cyriro.state.UpdateEvent
import com.cyriro.support.DateFormats
import com.cyriro.support.EventBusRegistry
import com.cyriro.support.UpgradeRouter
import org.greenrobot.eventbus.Subscribe

/**
 * There is no primary constructor, so the lazy delegates below are created after each super call
 * and before each constructor body runs, which lets those bodies read textTitle and background.
 */
class UpgradeBannerView : FrameLayout {

    constructor(context: Context) : super(context) {
        // Edit-mode previews skip all setup, so the layout editor never inflates the layout or
        // reads App, session or billing state.
        if (!isInEditMode()) {
            // This must run before textTitle or background is first read, because their lazy
            // lookups call findViewById on the inflated children.
            inflate(getContext(), R.layout.view_upgrade_banner, this)
            val messageResId =
                if (App.instance.settings.useUnlockAllFeaturesTitle()) R.string.unlock_all_premium_features
                else R.string.go_premium_and_pass_your_exam
            textTitle.text = getContext().getString(messageResId)

            // Metadata is read when the user taps, not at construction, so the intent is built
            // from the session that is current at that moment.
            setOnClickListener {
                val appUserMetadata = SessionManager.getUserAppMetadata()
                getContext().startActivity(
                    UpgradeRouter.createIntent(getContext(), appUserMetadata)
                )
            }

            // ULTIMATE hides the banner. Any tier other than ULTIMATE or CLASSIC falls to the
            // empty branch, which keeps the generic title and leaves visibility as constructed.
            when (UpgradeRouter.getPremiumStatus()) {
                PremiumTier.ULTIMATE -> setVisibility(View.GONE)
                PremiumTier.CLASSIC -> {
                    val appUserMetadata = SessionManager.getUserAppMetadata()
                    val expirationDate = appUserMetadata?.licenseExpirationDate
                    if (expirationDate != null) {
                        // Any result of 7 or less counts as near expiry, including zero or a
                        // negative value. For example, 5 gives the orange Ultimate prompt, while
                        // 10 hides the banner.
                        val diff = DateFormats.daysBetween(expirationDate, ServerTimeCache.getServerTime())
                        if (diff <= 7) {
                            background.setBackgroundColor(
                                ContextCompat.getColor(getContext(), R.color.orange))
                            textTitle.text = "Go Ultimate for Unlimited Access"
                            setVisibility(View.VISIBLE)
                            // Leaves the constructor early so the GONE below is skipped; CLASSIC
                            // users with no expiration date, or more than 7 days out, fall through
                            // and are hidden.
                            return
                        }
                    }
                    setVisibility(View.GONE)
                }
                else -> {}
            }
        }
    }

    /**
     * Same setup as the single-argument constructor; this is the one used when the view is
     * inflated from XML.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        if (!isInEditMode()) {
            inflate(getContext(), R.layout.view_upgrade_banner, this)
            val messageResId =
                if (App.instance.settings.useUnlockAllFeaturesTitle()) R.string.unlock_all_premium_features
                else R.string.go_premium_and_pass_your_exam
            textTitle.text = getContext().getString(messageResId)

            setOnClickListener {
                val appUserMetadata = SessionManager.getUserAppMetadata()
                getContext().startActivity(
                    UpgradeRouter.createIntent(getContext(), appUserMetadata)
                )
            }

            when (UpgradeRouter.getPremiumStatus()) {
                PremiumTier.ULTIMATE -> setVisibility(View.GONE)
                PremiumTier.CLASSIC -> {
                    val appUserMetadata = SessionManager.getUserAppMetadata()
                    val expirationDate = appUserMetadata?.licenseExpirationDate
                    if (expirationDate != null) {
                        val diff = DateFormats.daysBetween(expirationDate, ServerTimeCache.getServerTime())
                        if (diff <= 7) {
                            background.setBackgroundColor(
                                ContextCompat.getColor(getContext(), R.color.orange))
                            textTitle.text = "Go Ultimate for Unlimited Access"
                            setVisibility(View.VISIBLE)
                            return
                        }
                    }
                    setVisibility(View.GONE)
                }
                else -> {}
            }
        }
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr) {
        if (!isInEditMode()) {
            inflate(getContext(), R.layout.view_upgrade_banner, this)
            val messageResId =
                if (App.instance.settings.useUnlockAllFeaturesTitle()) R.string.unlock_all_premium_features
                else R.string.go_premium_and_pass_your_exam
            textTitle.text = getContext().getString(messageResId)

            setOnClickListener {
                val appUserMetadata = SessionManager.getUserAppMetadata()
                getContext().startActivity(
                    UpgradeRouter.createIntent(getContext(), appUserMetadata)
                )
            }

            when (UpgradeRouter.getPremiumStatus()) {
                PremiumTier.ULTIMATE -> setVisibility(View.GONE)
                PremiumTier.CLASSIC -> {
                    val appUserMetadata = SessionManager.getUserAppMetadata()
                    val expirationDate = appUserMetadata?.licenseExpirationDate
                    if (expirationDate != null) {
                        val diff = DateFormats.daysBetween(expirationDate, ServerTimeCache.getServerTime())
                        if (diff <= 7) {
                            background.setBackgroundColor(
                                ContextCompat.getColor(getContext(), R.color.orange))
                            textTitle.text = "Go Ultimate for Unlimited Access"
                            setVisibility(View.VISIBLE)
                            return
                        }
                    }
                    setVisibility(View.GONE)
                }
                else -> {}
            }
        }
    }

    /**
     * The four-argument FrameLayout super constructor exists only from API 21.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(
        context, attrs, defStyleAttr, defStyleRes) {
        if (!isInEditMode()) {
            inflate(getContext(), R.layout.view_upgrade_banner, this)
            val messageResId =
                if (App.instance.settings.useUnlockAllFeaturesTitle()) R.string.unlock_all_premium_features
                else R.string.go_premium_and_pass_your_exam
            textTitle.text = getContext().getString(messageResId)

            setOnClickListener {
                val appUserMetadata = SessionManager.getUserAppMetadata()
                getContext().startActivity(
                    UpgradeRouter.createIntent(getContext(), appUserMetadata)
                )
            }

            when (UpgradeRouter.getPremiumStatus()) {
                PremiumTier.ULTIMATE -> setVisibility(View.GONE)
                PremiumTier.CLASSIC -> {
                    val appUserMetadata = SessionManager.getUserAppMetadata()
                    val expirationDate = appUserMetadata?.licenseExpirationDate
                    if (expirationDate != null) {
                        val diff = DateFormats.daysBetween(expirationDate, ServerTimeCache.getServerTime())
                        if (diff <= 7) {
                            background.setBackgroundColor(
                                ContextCompat.getColor(getContext(), R.color.orange))
                            textTitle.text = "Go Ultimate for Unlimited Access"
                            setVisibility(View.VISIBLE)
                            return
                        }
                    }
                    setVisibility(View.GONE)
                }
                else -> {}
            }
        }
    }

    /**
     * NONE skips locking: the lookup runs once, on first access inside a constructor, on the
     * thread that builds the view.
     */
    val background by lazy(LazyThreadSafetyMode.NONE) {
        findViewById(R.id.background) as FrameLayout
    }

    val textTitle by lazy(LazyThreadSafetyMode.NONE) {
        // If the inflated layout has no view with this id, findViewById returns null and the
        // non-null cast throws on first access.
        findViewById(com.cyriro.cism.R.id.textTitle) as TextView
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The subscription lasts only while the view is attached, so events posted while it is
        // detached never reach it.
        EventBusRegistry.register(this)
    }

    override fun onDetachedFromWindow() {
        EventBusRegistry.unregister(this)
        super.onDetachedFromWindow()
    }

    @Subscribe
    fun onEvent(event: UpdateEvent) {
        // Nothing in this class makes the banner visible again, so it stays hidden until a new
        // instance is built.
        setVisibility(View.GONE)
    }

    @Subscribe
    fun onEvent(event: UpgradeCompletedEvent) {
        setVisibility(View.GONE)
    }
}
