package com.cyriro.config

import com.cyriro.exam.SessionManager
import org.parceler.Parcel

/**
 * How an exam opens: the page to start on and whether the timer shows.
 */
@Parcel(Parcel.Serialization.BEAN)
class ExamDisplayConfig {
    var startingIndex = 0
    var showTimer = true

    companion object {

        fun create(startingIndex: Int, showTimer: Boolean) = ExamDisplayConfig().apply {
            this.startingIndex = startingIndex
            this.showTimer = showTimer
        }

        /** From the first page, with the timer as set in the signed-in user's exam builder. */
        fun current() = create(0, SessionManager.userAppMetadata?.examBuilderShowTimer ?: true)
    }
}
