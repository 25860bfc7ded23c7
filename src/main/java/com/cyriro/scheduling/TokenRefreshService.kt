package com.cyriro.scheduling

import com.google.firebase.iid.FirebaseInstanceIdService

/**
 * Hears of a new push token and sends it on to Intercom through UpdateFCMTokenJob.
 */
class TokenRefreshService : FirebaseInstanceIdService() {

    override fun onTokenRefresh() {
        UpdateFCMTokenJob.schedule()
    }
}
