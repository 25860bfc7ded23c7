/*
 * Shows an already answered question-of-the-day record in read-only form, with its attempt date in
 * the toolbar subtitle and a button that toggles the explanation. The record travels through App's
 * extra store under "record" rather than in the intent. createIntent stores it, restoreState takes
 * it back and onSaveInstanceState stores it again so that a recreated activity can find it. The
 * hosted QuestionFragment gets its selected answers from the record through the Listener
 * callbacks.
 */
package com.cyriro.feature.qotd

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.cyriro.App
import com.cyriro.R
import com.cyriro.base.BaseActivity
import com.cyriro.data.Question
import com.cyriro.feature.exam.QuestionFragment
import com.cyriro.model.AnswerRecord
import com.cyriro.support.DateFormats
import kotlinx.android.synthetic.main.activity_question_of_the_day_detail.*

class QuestionOfTheDayDetailActivity : BaseActivity(), QuestionFragment.Listener {

    companion object {
        fun createIntent(context: Context, record: AnswerRecord): Intent {
            val intent = Intent(context, QuestionOfTheDayDetailActivity::class.java)
            // The record is held by App, not put in the intent, so it must be stored before the
            // activity starts for restoreState to find it.
            App.getInstance().putExtra("record", record)
            return intent
        }
    }

    private lateinit var record: AnswerRecord
    private var questionFragment: QuestionFragment? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                                   savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.activity_question_of_the_day_detail, container, false)
    }

    override fun restoreState(savedInstanceState: Bundle?): Boolean {
        // A missing entry casts to null and returns false before the lateinit record is assigned.
        // What BaseActivity does with false is left to it, but any later read of record would
        // throw.
        val record = App.getInstance().takeExtra("record") as AnswerRecord? ?: return false
        this.record = record
        return true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        toolbar.run {
            setTitle(R.string.qotd_detail_title)
            setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
            setNavigationOnClickListener { onBackPressed() }
        }
        val date = record.metrics.qotdDate
        // A record with no qotdDate shows "N/A" in place of a formatted date.
        val attempted = if (date == null) "N/A" else DateFormats.dateFormat.format(date)
        toolbar.subtitle = String.format(getString(R.string.qotd_detail_attempted), attempted)
        // The fragment is looked up by tag, so after recreation the instance restored by the
        // fragment manager is reused and a second copy is not added.
        var frag = supportFragmentManager.findFragmentByTag("question_frag") as? QuestionFragment
        if (frag == null) {
            // Uses the current time when the record has no date.
            val questionDate = record.metrics.qotdDate?.time ?: System.currentTimeMillis()
            frag = QuestionFragment.newInstance(
                record.question,
                QuestionFragment.Mode.IS_COMPLETE,
                questionDate
            )
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.root_question_fragment, frag, "question_frag")
                .commit()
        }
        buttonShowExplanation.setOnClickListener {
            frag?.toggleExplanation()
        }
        questionFragment = frag;
    }

    override fun onAnswersChanged(answers: Set<String>) {}

    // Returns a fresh mutable copy, so any changes the fragment makes do not alter the record's
    // stored selections.
    override fun getSelectedAnswers(question: Question): MutableSet<String> {
        return record.answer.selectedAnswers.toMutableSet()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stored again after super so that restoreState finds the record when the activity is
        // recreated.
        App.getInstance().putExtra("record", record)
    }

}
