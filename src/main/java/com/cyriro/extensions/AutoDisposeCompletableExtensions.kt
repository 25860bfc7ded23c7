/*
 * Binds a Completable to the scope of an activity or fragment. It first applies
 * fromIoToMainThread, then wraps the result with AutoDispose using the owner's scopeProvider. The
 * subscription is disposed when that scope ends.
 */
package com.cyriro.extensions

import com.commit451.reptar.kotlin.fromIoToMainThread
import com.cyriro.base.BaseActivity
import com.cyriro.base.BaseFragment
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.CompletableSubscribeProxy
import io.reactivex.Completable

fun Completable.bindCompletableToActivity(baseActivity: BaseActivity) : CompletableSubscribeProxy {
    return fromIoToMainThread().`as`(AutoDispose.autoDisposable<Any>(baseActivity.scopeProvider))
}


fun Completable.bindCompletableToFragment(baseFragment: BaseFragment) : CompletableSubscribeProxy {
    return fromIoToMainThread().`as`(AutoDispose.autoDisposable<Any>(baseFragment.scopeProvider))
}
