package com.cyriro

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.cyriro.exam.AnswerRecordRepository
import com.cyriro.exam.ExamRepository
import com.cyriro.exam.QuestionCache
import com.cyriro.exam.QuestionMetricsCache
import com.cyriro.exam.SessionManager
import com.cyriro.feature.launch.LaunchActivity
import com.parse.ParseObject
import com.parse.ParseUser
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Starts the app from LaunchActivity, as the launcher does, and waits for the screen the launch reaches. */
object AppStart {

    /** A first install: no user and no questions stored on the device. */
    fun freshInstall() {
        ParseStandIn.grantNetwork()
        ParseUser.logOut()
        listOf("UserAppMetadata", "QuestionsMetadata", "QuestionMetrics", "InProgressExam", "InProgressExamQuestion").forEach { ParseObject.unpinAll(it) }
        coldStart()
    }

    /** A new process: the session and caches in memory are gone, what the device stored stays. */
    fun coldStart() {
        SessionManager.setCurrentUser(null)
        SessionManager.setUserAppMetadata(null)
        listOf(QuestionCache, QuestionMetricsCache, ExamRepository, AnswerRecordRepository).forEach { it.clear() }
    }

    /** The app as installed from Google Play, so that it bills through Play (the billing stand-in). */
    fun installedFromPlay() {
        val app = RuntimeEnvironment.getApplication()
        app.packageManager.setInstallerPackageName(app.packageName, "com.android.vending")
    }

    /** A user who launched the app before (that first launch seeds the questions and onboards), in a new process. */
    fun returningUser() {
        freshInstall()
        launch()
        coldStart()
    }

    /** What a launch reached: the activities it started, in order, or the dialog it shows. */
    class Reached(val launch: LaunchActivity, val started: List<Intent>, val dialog: MaterialDialog?) {
        val screen: String
            get() = dialog?.let { "dialog \"${it.titleView.text}\"" } ?: started.joinToString(" + ") { it.component?.className?.substringAfterLast('.') ?: it.action.toString() }
    }

    fun launch(intent: Intent = Intent(RuntimeEnvironment.getApplication(), LaunchActivity::class.java)): Reached {
        val activity = Robolectric.buildActivity(LaunchActivity::class.java, intent).setup().get()
        val started = mutableListOf<Intent>()
        return waitFor {
            // Robolectric hands the started activities back latest first.
            started.addAll(generateSequence { shadowOf(activity).nextStartedActivity }.toList().asReversed())
            val dialog = (ShadowDialog.getLatestDialog() as? MaterialDialog)?.takeIf { it.isShowing }
            if (started.isNotEmpty() || dialog != null || activity.isFinishing) Reached(activity, started, dialog) else null
        }
    }

    /** Runs the main thread's work until check gives an answer (background work posts back to it). */
    fun <T> waitFor(seconds: Int = 30, check: () -> T?): T {
        repeat(seconds * 10) {
            shadowOf(Looper.getMainLooper()).idle()
            check()?.let { return it }
            Thread.sleep(100)
        }
        throw AssertionError("timed out")
    }

    /** Starts the screen an intent names, as the system would, and returns it set up. */
    fun <T : Activity> open(intent: Intent): T {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<T>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()

    /** Whether a text view under root (a screen's window with its snackbars, say) shows text. */
    fun shows(root: android.view.View, text: String): Boolean = (root as? android.widget.TextView)?.text?.toString() == text ||
            (root as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).any { shows(g.getChildAt(it), text) } } == true

    /** The rows a list shows, laid out as on a phone screen. */
    fun rows(list: RecyclerView): List<View> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1000, 5000)
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }
}
