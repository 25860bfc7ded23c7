/*
 * Pages through finished AnswerRecords with one QuestionFragment each, in a fixed mode and seeded
 * from the record's answer. currentFragment holds the fragment the pager last reported as primary.
 */
package com.cyriro.feature.exam

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.view.ViewGroup
import com.cyriro.model.AnswerRecord

class RecordPagerAdapter(fm: FragmentManager,
                         private val records: List<AnswerRecord>) : FragmentStatePagerAdapter(fm) {

  /**
   * Null until setPrimaryItem first runs.
   */
  var currentFragment: QuestionFragment? = null
    private set

  override fun getItem(position: Int): Fragment {
    return records[position].run {
      // Always IS_COMPLETE here, with the answers in the order seeded when the question was taken.
      QuestionFragment.newInstance(
          question = question, mode = QuestionFragment.Mode.IS_COMPLETE,
          seed = answer.seed)
    }
  }

  override fun getCount() = records.size

  override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
    // setPrimaryItem can arrive again with the same fragment, and the identity check skips
    // reassigning it.
    if (currentFragment !== obj) {
      currentFragment = obj as QuestionFragment
    }
    super.setPrimaryItem(container, position, obj)
  }

}
