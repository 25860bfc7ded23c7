/*
 * Feeds a pager one QuestionFragment per ExamQuestion, built from the question, the mode that
 * modeProvider returns for it and the seed of its in-progress state. modeProvider is called in
 * getItem, which FragmentStatePagerAdapter calls when it needs a new fragment for a page, not when
 * the adapter is built. setPrimaryItem keeps currentFragment up to date.
 */
package com.cyriro.feature.exam

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.view.ViewGroup
import com.cyriro.model.ExamQuestion

class ExamPagerAdapter(fm: FragmentManager,
                       private val examQuestions: List<ExamQuestion>,
                       private val modeProvider: (ExamQuestion) -> QuestionFragment.Mode) : FragmentStatePagerAdapter(fm) {

  override fun getItem(position: Int): Fragment {
    return examQuestions[position].run {
      QuestionFragment.newInstance(
          question = question, mode = modeProvider.invoke(this),
          seed = inProgress.seed)
    }
  }

  override fun getCount() = examQuestions.size

  /**
   * Null until the first setPrimaryItem(container, position, obj) call; after that it holds the
   * last obj passed in.
   */
  var currentFragment: QuestionFragment? = null
    private set

  override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
    // The cast holds because getItem only ever creates QuestionFragments.
    currentFragment = obj as QuestionFragment
    super.setPrimaryItem(container, position, obj)
  }

}
