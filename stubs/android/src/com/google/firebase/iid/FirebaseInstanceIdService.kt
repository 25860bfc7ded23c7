// Stand-in for Firebase Instance ID's token-refresh service base class (the service is not rebuilt): a subclass hears of a new token in onTokenRefresh().
package com.google.firebase.iid

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseInstanceIdService : Service() {

    open fun onTokenRefresh() {}

    override fun onBind(intent: Intent?): IBinder? = null
}
