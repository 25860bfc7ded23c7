/*
 * Binds a Single to a lifecycle owner. Each function applies fromIoToMainThread, then AutoDispose
 * with the owner's scopeProvider, and returns a proxy that callers subscribe on. The three
 * functions differ only in the owner type they accept: BaseActivity, BaseBottomSheetFragment or
 * BaseFragment.
 */
package com.cyriro.extensions

import com.commit451.reptar.kotlin.fromIoToMainThread
import com.cyriro.base.BaseActivity
import com.cyriro.base.BaseBottomSheetFragment
import com.cyriro.base.BaseFragment
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.SingleSubscribeProxy
import io.reactivex.Single

fun <T> Single<T>.bindSingleToActivity(baseActivity: BaseActivity) : SingleSubscribeProxy<T> {
    return fromIoToMainThread().`as`(AutoDispose.autoDisposable<T>(baseActivity.scopeProvider))
}

fun <T> Single<T>.bindSingleToFragment(baseFragment: BaseBottomSheetFragment) : SingleSubscribeProxy<T> {
    // For BaseBottomSheetFragment; BaseFragment goes through bindSingleToSupportFragment below.
    return fromIoToMainThread().`as`(AutoDispose.autoDisposable<T>(baseFragment.scopeProvider))
}

fun <T> Single<T>.bindSingleToSupportFragment(baseFragment: BaseFragment) : SingleSubscribeProxy<T> {
    return fromIoToMainThread().`as`(AutoDispose.autoDisposable<T>(baseFragment.scopeProvider))
}
