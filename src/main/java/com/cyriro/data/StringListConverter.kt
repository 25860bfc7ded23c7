/*
 * Converts list columns to and from JSON text using one shared, lazily created Gson. A null column
 * reads back as an empty list. The TypeToken gives Gson the List<String> element type, which
 * generics lose at runtime.
 */
package com.cyriro.data

import android.arch.persistence.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Collections

class StringListConverter {
    @TypeConverter
    fun toJson(someObjects: List<String>): String = gson.toJson(someObjects)

    @TypeConverter
    fun fromJson(data: String?): List<String> {
        if (data == null) {
            return Collections.emptyList()
        }
        val listType = object : TypeToken<List<String>>() {}.type
        return gson.fromJson(data, listType)
    }

    companion object {
        private val gsonHolder = lazy { Gson() }
        private val gson: Gson
            get() = gsonHolder.value
    }
}
