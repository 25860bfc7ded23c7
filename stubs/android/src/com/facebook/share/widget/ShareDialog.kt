// Stand-in for the Facebook SDK's ShareDialog (the service is not rebuilt): a share ends as the user's cancel unless a test's own call makes the next one succeed; the outcome reaches the callback through the CallbackManager, as the dialog's activity result would.
package com.facebook.share.widget

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.facebook.CallbackManager
import com.facebook.CallbackManagerImpl
import com.facebook.FacebookCallback
import com.facebook.share.Sharer
import com.facebook.share.model.ShareLinkContent
import java.util.UUID

class ShareDialog(activity: Activity) {
    private var callbackManager: CallbackManager? = null

    fun registerCallback(callbackManager: CallbackManager, callback: FacebookCallback<Sharer.Result>) {
        this.callbackManager = callbackManager
        (callbackManager as CallbackManagerImpl).registerCallback(REQUEST_CODE) { resultCode, data ->
            if (resultCode == Activity.RESULT_OK) {
                callback.onSuccess(Sharer.Result(data?.getStringExtra("postId")))
            } else {
                callback.onCancel()
            }
        }
    }

    fun show(content: ShareLinkContent) {
        val succeeds = synchronized(ShareDialog) { nextShareSucceeds.also { nextShareSucceeds = false } }
        val resultCode = if (succeeds) Activity.RESULT_OK else Activity.RESULT_CANCELED
        val data = if (succeeds) Intent().putExtra("postId", UUID.randomUUID().toString()) else null
        val manager = callbackManager ?: return
        Handler(Looper.getMainLooper()).post { manager.onActivityResult(REQUEST_CODE, resultCode, data) }
    }

    companion object {
        private const val REQUEST_CODE = 0xface + 2
        private var nextShareSucceeds = false

        /** Link content can always be shared (through the web dialog when no Facebook app is installed). */
        @JvmStatic
        fun canShow(contentType: Class<*>) = contentType == ShareLinkContent::class.java

        /** For tests only: the next show() ends as a completed post instead of the user's cancel. */
        @JvmStatic
        fun testSetNextShareSucceeds(succeeds: Boolean) {
            synchronized(ShareDialog) { nextShareSucceeds = succeeds }
        }
    }
}
