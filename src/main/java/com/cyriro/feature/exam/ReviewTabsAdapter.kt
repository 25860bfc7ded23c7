/*
 * Feeds a ViewPager with one tab per record category: all, correct, incorrect and flagged. Each
 * tab's fragment gets the records filtered by that category and by the optional knowledge area.
 * The tab title, the empty message and the category are all taken from the same position in their
 * arrays.
 */
package com.cyriro.feature.exam

import android.content.Context
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.view.ViewGroup
import com.cyriro.R
import com.cyriro.model.AnswerRecord
import com.cyriro.support.RecordFilter
import com.cyriro.ui.IdAwarePagerAdapter

class ReviewTabsAdapter(fm: FragmentManager, context: Context,
                        private var records: List<AnswerRecord>,
                        private var knowledgeArea: String?) : IdAwarePagerAdapter(fm) {

  private var tabTitles: Array<String> = context.resources.getStringArray(R.array.tabs_metrics_categories)
  private var emptyMessages: Array<String> = context.resources.getStringArray(R.array.empty_message_metrics_categories)
  /**
   * Position i in this array must match tab i in both string-array resources.
   */
  private var categories = arrayOf(RecordFilter.FilterType.ALL, RecordFilter.FilterType.CORRECT, RecordFilter.FilterType.INCORRECT, RecordFilter.FilterType.FLAGGED)
  private var currentFragment: ExamQuestionsFragment? = null

  private fun getCategory(position: Int): RecordFilter.FilterType = categories[position]

  override fun getItem(position: Int): Fragment? {
    // The filtered records are worked out again each time the pager asks for a fragment.
    val records = RecordFilter.filter(records, getCategory(position), knowledgeArea)
    return ExamQuestionsFragment.newInstance(position, records, emptyMessages[position])
  }

  override
  /**
   * The count comes from the titles resource. If it had more entries than the categories array,
   * getItem would index past the end of categories.
   */
  fun getCount(): Int = tabTitles.size

  override
  fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
    // The cast assumes that every page is an ExamQuestionsFragment, which is true of every page
    // getItem creates.
    if (currentFragment !== obj) {
      currentFragment = obj as ExamQuestionsFragment
    }
    super.setPrimaryItem(container, position, obj)
  }

  override
  fun getPageTitle(position: Int): CharSequence = tabTitles[position]
}
