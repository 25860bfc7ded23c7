/*
 * Parse object describing an exam session kept in the local datastore, with typed properties
 * mapped onto string keys. createQuery reads only objects pinned under the "InProgressExam" label,
 * so a session must be pinned with that name to be found.
 */
package com.cyriro.data

import com.parse.ParseClassName
import com.parse.ParseObject
import com.parse.ParseQuery
import java.util.Date

@ParseClassName("InProgressExam")
class InProgressExam : ParseObject() {
    var examMode: Int
        get() = getInt("examMode")
        set(value) = put("examMode", value)

    var durationSeconds: Long
        get() = getLong("durationSeconds")
        set(value) = put("durationSeconds", value)

    /**
     * The non-null assertion throws if the field was never set. id and creationDate must be
     * assigned before they are read.
     */
    var id: String
        get() = getString("id")!!
        set(value) = put("id", value)

    var creationDate: Date
        get() = getDate("creationDate")!!
        set(value) = put("creationDate", value)

    var showTimer: Boolean
        get() = getBoolean("showTimer")
        set(value) = put("showTimer", value)

    companion object {
        fun createQuery(): ParseQuery<InProgressExam> {
            return ParseQuery<InProgressExam>("InProgressExam")
                    .fromPin("InProgressExam")
        }
    }
}
