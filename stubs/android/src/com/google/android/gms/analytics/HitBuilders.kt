// Stand-in for Google Analytics' HitBuilders.EventBuilder (the service is not rebuilt): builds an event hit's parameters under Analytics' own keys.
package com.google.android.gms.analytics

class HitBuilders {

    class EventBuilder {
        private val params = LinkedHashMap<String, String>().apply { put("&t", "event") }

        fun setCategory(category: String) = apply { params["&ec"] = category }

        fun setAction(action: String) = apply { params["&ea"] = action }

        fun setLabel(label: String) = apply { params["&el"] = label }

        fun setCustomDimension(index: Int, dimension: String) = apply { params["&cd$index"] = dimension }

        fun build(): Map<String, String> = HashMap(params)
    }
}
