/*
 * Pages through answered exam questions one at a time in a ViewPager for review. The exam and its
 * records are held in App extras rather than the Intent: createIntent stores them, restoreState
 * reads them back, and onSaveInstanceState stores them again for recreation. Buttons move between
 * pages, flag the current question, and toggle its explanation. The "view all" menu opens a
 * question list, and the index it returns moves the pager. After any page change, updateControls
 * syncs the title, the button labels, and the visibility of the back button.
 */
package com.cyriro.feature.exam

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.support.v4.view.ViewPager
import com.cyriro.App
import com.cyriro.R
import com.cyriro.base.BaseActivity
import com.cyriro.data.Question
import com.cyriro.exam.Exam
import com.cyriro.exam.QuestionMetricsCache
import com.cyriro.model.AnswerRecord
import com.cyriro.model.QuestionRecord
import kotlinx.android.synthetic.main.activity_review_exam.*
import timber.log.Timber

class ReviewExamActivity : BaseActivity(), QuestionFragment.Listener {

  private lateinit var exam: Exam
  /**
   * Computed on every read from the pager's position, so it always matches the page on screen.
   */
  private val currentRecord get() = records[viewPager.currentItem]
  private lateinit var records: List<AnswerRecord>
  private lateinit var questionPagerAdapter: RecordPagerAdapter

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
      inflater.inflate(R.layout.activity_review_exam, container, false)

  override fun getSelectedAnswers(question: Question): Set<String> {
    // Every question shown must have a record with the same serial. Otherwise the !! throws.
    val record = records.find { it.question.serial == question.serial }!!
    return record.answer.selectedAnswers.toSet()
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
    toolbar.setNavigationOnClickListener { onBackPressed() }
    toolbar.inflateMenu(R.menu.view_all)
    toolbar.setOnMenuItemClickListener {
      when (it.itemId) {
        R.id.action_view_all -> {
          val startingIndex = viewPager.currentItem
          // Only the question, its flag, and whether it was answered correctly are passed on to
          // the list screen.
          val recordsMetadata = records.map { QuestionRecord(it.question, it.metrics.isFlagged, it.answer.isCorrectAnswer) }
          startActivityForResult(ExamQuestionListActivity.createIntent(this, recordsMetadata, showAnswerStatus = true, currentIndex = startingIndex), 1)
          overridePendingTransition(R.anim.slide_in_bottom, R.anim.do_nothing)
          true
        }
        else -> false
      }
    }
    textNext.setOnClickListener {
      // On the last page this button leaves the screen instead of going further.
      if (viewPager.currentItem < records.size - 1) {
        viewPager.setCurrentItem(viewPager.currentItem + 1, true)
      } else {
        onBackPressed()
      }
    }
    buttonPrev.setOnClickListener {
      viewPager.setCurrentItem(viewPager.currentItem - 1, true)
    }
    buttonFlagQuestion.setOnClickListener {
      // The flag is flipped on the shared record and saved right away, then the button label is
      // refreshed.
      currentRecord.apply {
        metrics.isFlagged = !metrics.isFlagged
        QuestionMetricsCache.saveMetric(metrics)
      }
      updateControls()
    }
    buttonShowExplanation.setOnClickListener { toggleExplanation() }
    questionPagerAdapter = RecordPagerAdapter(supportFragmentManager, records)
    viewPager.adapter = questionPagerAdapter
    viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
      override fun onPageScrollStateChanged(state: Int) {
      }

      override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
      }

      override fun onPageSelected(position: Int) {
        updateControls()
      }
    })
    // When no start index is given, the pager starts on the first question.
    val currentItem = intent.getIntExtra("starting_index", 0)
    viewPager.setCurrentItem(currentItem, false)
    // Moving to the page the pager is already on does not fire onPageSelected, so at index 0 the
    // controls are set up here instead.
    if (viewPager.currentItem == 0) {
      updateControls()
    }
  }

  override fun onAnswersChanged(answers: Set<String>) {
  }

  override
  /**
   * Both exam and records are lateinit and assigned only here. If either extra is missing, false
   * is returned and neither is set.
   */
  fun restoreState(savedState: Bundle?): Boolean {
    val examExtra = App.instance.takeExtra<Exam>("exam")
    val recordsExtra = App.instance.takeExtra<List<AnswerRecord>>("records")
    if (examExtra != null && recordsExtra != null) {
      exam = examExtra
      records = recordsExtra
      return true
    }
    return false
  }

  override
  fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
      // A missing index comes back as -1 and leaves the pager where it is. A request code of 1
      // matches the one used by the view-all menu item.
      val position = data!!.getIntExtra("index", -1)
      if (position > -1) {
        viewPager.setCurrentItem(position, true)
      }
    }
  }

  override
  fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    // Stores the objects where restoreState looks for them when the activity is recreated.
    App.instance.putExtra("exam", exam)
    App.instance.putExtra("records", records)
  }

  private fun updateControls() {
    val currentItem = viewPager.currentItem
    val examMetric = currentRecord.metrics
    buttonFlagQuestion.setText(if (examMetric.isFlagged) R.string.unflag_question else R.string.flag_question)
    // For example, on index 4 of 5 records the button reads DONE. Tapping it then calls
    // onBackPressed.
    if (viewPager.currentItem == records.size - 1) {
      textNext.text = "DONE"
      textNext.setTextColor(ContextCompat.getColor(this, R.color.primary))
    } else {
      textNext.setText(R.string.next)
      textNext.setTextColor(ContextCompat.getColor(this, R.color.slate))
    }
    if (viewPager.currentItem == 0) {
      Timber.d("Hiding back button since on first item")
      // Fades out first and sets GONE only once the animation ends.
      buttonPrev.animate().alpha(0f).withEndAction {
        buttonPrev.visibility = View.GONE
      }
    } else if (buttonPrev.visibility == View.GONE) {
      // Coming back from GONE, the alpha is reset to 0 so the fade-in starts from invisible.
      buttonPrev.alpha = 0f
      buttonPrev.visibility = View.VISIBLE
      buttonPrev.animate().alpha(1f)
    } else {
      // A fade-out still running is turned back, and its end action no longer hides the button.
      buttonPrev.animate().alpha(1f)
    }
    val recordCount = records.size
    // Shown as one-based, so index 2 of 5 records gives "3/5".
    toolbar.title = "${currentItem + 1}/$recordCount"
    updateExplanationButton()
  }

  private fun toggleExplanation() {
    // With no current fragment, nothing is toggled, but the button label is still refreshed.
    questionPagerAdapter.currentFragment?.toggleExplanation()
    updateExplanationButton()
  }

  private val isExplanationShown: Boolean
    get() = questionPagerAdapter.currentFragment?.explanationVisible ?: false

  private fun updateExplanationButton() {
    if (!isExplanationShown) {
      buttonShowExplanation.setText(R.string.show_explanation)
    } else {
      buttonShowExplanation.setText(R.string.hide_explanation)
    }
  }

  companion object Launcher {

    /**
     * The exam and records are placed in App extras before the Intent is returned. Only the start
     * index travels inside the Intent.
     */
    fun createIntent(context: Context, exam: Exam, records: List<AnswerRecord>, startingIndex: Int): Intent {
      val intent = Intent(context, ReviewExamActivity::class.java)
      App.instance.putExtra("exam", exam)
      App.instance.putExtra("records", records)
      intent.putExtra("starting_index", startingIndex)
      return intent
    }
  }
}
