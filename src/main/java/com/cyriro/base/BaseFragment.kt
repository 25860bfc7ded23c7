package com.cyriro.base

import android.support.design.widget.d_2
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider

open class BaseFragment : d_2() {

    /**
     * Throws when detached or hosted by anything other than a BaseActivity.
     */
    fun baseActivity(): BaseActivity = activity as BaseActivity

    val scopeProvider: AndroidLifecycleScopeProvider by lazy {
        AndroidLifecycleScopeProvider.from(this)
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }
}
