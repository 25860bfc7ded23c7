/*
 * Gson-mapped wrapper holding the Version entries under the JSON key "versions".
 */
package com.cyriro.update

import com.google.gson.annotations.SerializedName
import org.parceler.Parcel

@Parcel(Parcel.Serialization.BEAN)
class VersionManifest {
    @SerializedName("versions") var versions: List<Version>? = null
}
