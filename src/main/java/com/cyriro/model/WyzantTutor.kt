package com.cyriro.model

import org.parceler.Parcel
import org.parceler.ParcelConstructor

/**
 * A tutor as the fetchTutors cloud function returns it.
 */
@Parcel(Parcel.Serialization.BEAN)
class WyzantTutor @ParcelConstructor constructor(
        val id: Long,
        val name: String?,
        val title: String?,
        val imageUrl: String?,
        val profileUrl: String?,
        val feePerHour: Int,
        val rating: Double,
        val city: String?,
        val state: String?,
        val subjects: List<WyzantTutorSubject>?
) {

    /** "City, ST", leaving out whichever part is missing. */
    fun formattedAddress() = listOfNotNull(city, state).filter { it.isNotBlank() }.joinToString(", ")

    /** The rating rounded to the nearest half star: 4.3 gives 4.5, 4.2 gives 4.0. */
    fun adjustedRating() = Math.round(rating * 2) / 2.0

    companion object {
        /**
         * Reads the list of maps the cloud function returns. Entries that are not maps are skipped.
         */
        fun fromList(list: ArrayList<*>): List<WyzantTutor> = list.filterIsInstance<Map<*, *>>().map { map ->
            WyzantTutor(
                    (map["id"] as? Number)?.toLong() ?: 0,
                    map["name"] as? String,
                    map["title"] as? String,
                    map["imageUrl"] as? String,
                    map["profileUrl"] as? String,
                    (map["feePerHour"] as? Number)?.toInt() ?: 0,
                    (map["rating"] as? Number)?.toDouble() ?: 0.0,
                    map["city"] as? String,
                    map["state"] as? String,
                    (map["subjects"] as? List<*>)?.filterIsInstance<Map<*, *>>()?.map {
                        WyzantTutorSubject(it["name"] as? String, it["description"] as? String)
                    })
        }
    }
}
