package com.lanvivex.synthesize

import com.parse.ParseObject

/**
 *
 * ParseObject list operation extensions.
 * Add or remove items; the updated list is put back under the same key.
 */

inline fun <reified T> ParseObject.getListOrEmpty(key: String): MutableList<T> {
    return if (containsKey(key)) {
        // A missing or non-list value gives a fresh empty list, which add and remove then store
        // under the key.
        getList<T>(key) as? MutableList<T> ?: mutableListOf()
    } else {
        mutableListOf()
    }
}


inline fun <reified T> ParseObject.addToList(key: String, o: T) {
    getListOrEmpty<T>(key).let {
        it.add(o)
        put(key, it)
    }
}


inline fun <reified T> ParseObject.removeFromList(key: String, o: T) {
    getListOrEmpty<T>(key).let {
        // Drops only the first equal item; the list is put back even when nothing matched.
        it.remove(o)
        put(key, it)
    }
}
