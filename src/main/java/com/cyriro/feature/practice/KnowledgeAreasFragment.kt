/*
 * Shows every knowledge area from the cached question metadata with a checkbox, preselecting the
 * areas saved in userAppMetadata. onViewCreated builds the adapter before loading, because the
 * load's success handler passes both lists to it. Each toggle is saved at once through the add and
 * remove calls on userAppMetadata, while the adapter keeps its own working list in step.
 */
package com.cyriro.feature.practice

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.cyriro.R
import com.cyriro.base.BaseFragment
import com.cyriro.exam.QuestionCache
import com.cyriro.exam.QuestionsMetadata
import com.cyriro.extensions.bindSingleToSupportFragment
import timber.log.Timber
import kotlinx.android.synthetic.main.fragment_create_exam_knowledge_areas.*

class KnowledgeAreasFragment : BaseFragment() {
    // Assigned in onViewCreated before loadKnowledgeAreas runs; reading it earlier would throw.
    private lateinit var adapter: KnowledgeAreaAdapter;

    private fun loadKnowledgeAreas() {
        QuestionCache.fetchMetadata()
                .bindSingleToSupportFragment(this)
                .subscribe({ metadata: QuestionsMetadata ->
                    val knowledgeAreas = metadata.knowledgeAreas
                    // Works on a copy. When the metadata already has a selection, toggles reach
                    // it only through the add and remove callbacks.
                    val selectedKnowledgeAreas = userAppMetadata.examBuilderKnowledgeAreas.toMutableList()
                    // An empty selection means every area is selected, and that filled list is
                    // stored back in the metadata.
                    if (selectedKnowledgeAreas.isEmpty()) {
                        selectedKnowledgeAreas.addAll(knowledgeAreas)
                        userAppMetadata.examBuilderKnowledgeAreas = selectedKnowledgeAreas
                    }

                    // The adapter mutates selectedKnowledgeAreas in place on each toggle.
                    adapter.setKnowledgeAreas(knowledgeAreas, selectedKnowledgeAreas)
                }, {
                    Timber.e(it)
                    // There is no retry; on the first load the list stays empty because the
                    // adapter has no data yet.
                    Toast.makeText(activity, "Unable to load knowledge areas", Toast.LENGTH_SHORT).show()
                })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_create_exam_knowledge_areas, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs before the adapter updates its own list, so the metadata is changed first.
        adapter = KnowledgeAreaAdapter( { knowledgeArea, isSelected ->
            if (isSelected) {
                userAppMetadata.addExamBuilderKnowledgeArea(knowledgeArea)
            } else {
                userAppMetadata.removeExamBuilderKnowledgeArea(knowledgeArea)
            }
        })
        list.layoutManager = LinearLayoutManager(context)
        list.adapter = adapter
        loadKnowledgeAreas()
    }

    companion object {
        /**
         * Supplies an empty arguments bundle; no values are read from it here.
         */
        fun create() = KnowledgeAreasFragment().apply {
            arguments = Bundle()
        }
    }
}
