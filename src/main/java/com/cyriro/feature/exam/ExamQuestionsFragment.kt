/*
 * Shows the AnswerRecords of one numbered block and reports taps to the parent fragment or hosting
 * context. The records never go into the arguments Bundle. newInstance stores them in App-level
 * extras under a key made from the index. onCreate reads them from there, and onSaveInstanceState
 * stores them there again. Fragments with the same index share one key, so a later newInstance
 * replaces the records stored for an earlier one.
 */
package com.cyriro.feature.exam

import android.content.Context
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.cyriro.App
import com.cyriro.R
import com.cyriro.base.BaseFragment
import com.cyriro.model.AnswerRecord
import kotlinx.android.synthetic.main.fragment_exam_questions.*

/**
 * Lists [AnswerRecords][com.cyriro.model.AnswerRecord] for a specific block of an exam.
 */
class ExamQuestionsFragment : BaseFragment() {

  // Read on first use; it throws if the arguments are missing or the value has the wrong type.
  private val index: Int by lazy(LazyThreadSafetyMode.NONE) { arguments!![INDEX] as Int }
  private val emptyMessage: String by lazy(LazyThreadSafetyMode.NONE) { arguments!![EMPTY_MESSAGE] as String }
  private lateinit var listener: Listener
  private lateinit var adapter: QuestionListAdapter
  private lateinit var records: List<AnswerRecord>

  override fun onAttach(context: Context?) {
    super.onAttach(context)
    // A parent fragment is checked first, so it wins over a context that also implements Listener.
    listener = when {
      parentFragment is Listener -> parentFragment as Listener
      this.context is Listener -> this.context as Listener
      else -> throw IllegalStateException("${this::class.java.simpleName} must be attached " +
          "to a parent that implements the class passed in onAttach")
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // A missing or null extra becomes an empty list, so records is never null after this.
    records = App.instance.takeExtra(getStorageKey(index)) ?: mutableListOf()
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                            savedInstanceState: Bundle?): View? =
      inflater.inflate(R.layout.fragment_exam_questions, container, false)

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    // Stores the records under the same key again, so a recreated fragment's onCreate finds them.
    App.instance.putExtra(getStorageKey(index), records)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    list.layoutManager = LinearLayoutManager(activity)
    // The lambda reads the records property at tap time and passes it along with the tapped
    // record.
    adapter = QuestionListAdapter { index, clickedRecord ->
      listener.onRecordSelected(index, records, clickedRecord)
    }
    adapter.setRecords(records)
    // The empty message is only ever made visible, never hidden, since records is set once in
    // onCreate.
    if (records.isEmpty()) {
      textEmpty.run {
        text = emptyMessage
        visibility = View.VISIBLE
      }
    }
    list.adapter = adapter
  }

  interface Listener {
    fun onRecordSelected(index: Int, records: List<AnswerRecord>, clickedRecord: AnswerRecord)
  }

  companion object {
    private const val INDEX = "index"
    private const val EMPTY_MESSAGE = "empty_message"

    /**
     * For example, index 2 gives "ExamQuestionsFragment.exam_questions.2".
     */
    private fun getStorageKey(index: Int) = "ExamQuestionsFragment.exam_questions.$index"

    fun newInstance(index: Int, records: List<AnswerRecord>?,
                    emptyMessage: String): ExamQuestionsFragment {
      val fragment = ExamQuestionsFragment()
      val args = Bundle()
      args.putInt(INDEX, index)
      args.putString(EMPTY_MESSAGE, emptyMessage)
      // records may be null here; onCreate then falls back to an empty list.
      App.instance.putExtra(getStorageKey(index), records)
      fragment.arguments = args
      return fragment
    }
  }
}
