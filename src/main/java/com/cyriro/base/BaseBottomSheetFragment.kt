/*
 * Base bottom sheet that exposes its host as BaseActivity, through a cast that throws on other
 * hosts, and a lazy lifecycle scope.
 */
package com.cyriro.base

import android.support.design.widget.BottomSheetDialogFragment
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider

open class BaseBottomSheetFragment : BottomSheetDialogFragment() {

    fun baseActivity(): BaseActivity = activity as BaseActivity

    val scopeProvider: AndroidLifecycleScopeProvider by lazy {
        AndroidLifecycleScopeProvider.from(this)
    }
}
