package com.cyriro.exam

import android.os.SystemClock
import com.parse.ParseCloud
import io.reactivex.Single
import java.util.Date

/**
 * The server's time, read from the Parse server's getServerTime function. Between fetches it is
 * carried forward on the elapsed-time clock, so changing the device's date does not move it.
 */
object ServerTimeCache {

    private var serverTime: Date? = null
    private var elapsedAtFetch = 0L

    fun fetchServerTime(): Single<Date> = Single.fromCallable {
        val time = ParseCloud.callFunction<Date>("getServerTime", HashMap<String, Any>())
        synchronized(this) {
            serverTime = time
            elapsedAtFetch = SystemClock.elapsedRealtime()
        }
        time
    }

    /**
     * Fetches the time first when it has not been fetched yet.
     */
    fun getServerTime(): Date {
        val time = synchronized(this) { serverTime?.let { Date(it.time + SystemClock.elapsedRealtime() - elapsedAtFetch) } }
        return time ?: fetchServerTime().blockingGet()
    }
}
