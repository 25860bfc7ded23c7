/*
 * Lets the user choose whether an exam reveals answers at the end or after each question, and
 * keeps that choice in appMetadata.examBuilderTestMode.
 */
package com.cyriro.feature.practice

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.cyriro.R
import com.cyriro.base.BaseFragment
import kotlinx.android.synthetic.main.fragment_create_exam_test_mode.*

class TestModeFragment : BaseFragment() {

    companion object Factory {
        fun create(): TestModeFragment {
            val fragment = TestModeFragment()
            fragment.arguments = Bundle()
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_create_exam_test_mode, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // 0 shows the answers at the end, 1 shows them after each question
        when (appMetadata.examBuilderTestMode) {
            0 -> radioShowAtEnd.isChecked = true
            1 -> radioShowAsIGo.isChecked = true
        }
        // The listeners are attached after the initial check, so restoring the saved value doesn't
        // write it back. Each one writes only when its radio becomes checked and ignores the other
        // radio being unchecked.
        radioShowAtEnd.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                appMetadata.examBuilderTestMode = 0
            }
        }

        radioShowAsIGo.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                appMetadata.examBuilderTestMode = 1
            }
        }
    }
}
