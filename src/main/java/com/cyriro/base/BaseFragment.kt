/*
 * Base fragment that must be hosted by a BaseActivity. onAttach stores the host in baseActivity or
 * throws. onCreate then runs validateState and, when it returns false, restarts the app through
 * the host's bailOut. The metadata getters read SessionManager directly and throw when it holds no
 * metadata.
 */
package com.cyriro.base

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.View
import com.cyriro.App
import com.cyriro.exam.AppUserMetadata
import com.cyriro.exam.SessionManager
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider

abstract class BaseFragment : Fragment() {

    protected val brandConfigHelper = App.instance.brandConfig

    /**
     * Checked in [onCreate]; returning false calls [BaseActivity.bailOut].
     */
    protected open fun validateState(savedInstanceState: Bundle?): Boolean {
        return true
    }

    protected fun requireUserAppMetadata(): AppUserMetadata {
        return SessionManager.userAppMetadata!!
    }

    val userAppMetadata: AppUserMetadata get() = requireUserAppMetadata()
    val appMetadata: AppUserMetadata get() = requireUserAppMetadata()
    fun baseContext(): Context = baseActivity
    /**
     * Throws when called before onCreateView has produced a view or after that view is destroyed.
     */
    fun requireView(): View = view!!

    /**
     * Assigned in onAttach, so it is usable only from onAttach onward.
     */
    lateinit var baseActivity: BaseActivity

    override fun onAttach(context: Context?) {
        super.onAttach(context)

        if (context is BaseActivity) {
            baseActivity = context
        } else {
            throw IllegalStateException("${this::class.java.simpleName} needs to be attached to ${BaseActivity::class.java.simpleName}")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Relies on onAttach having set baseActivity, which the fragment lifecycle runs before
        // onCreate.
        if (!validateState(savedInstanceState)) {
            baseActivity.bailOut()
        }
    }

    val scopeProvider: AndroidLifecycleScopeProvider by lazy {
        AndroidLifecycleScopeProvider.from(this)
    }

}
