/*
 * Holds one version entry read from JSON by Gson and passed between components by Parceler;
 * toString puts name, version and message on separate lines.
 */
package com.cyriro.update

import com.google.gson.annotations.SerializedName
import org.parceler.Parcel

@Parcel(Parcel.Serialization.BEAN)
class Version {
  @SerializedName("name") var name: String? = null
  @SerializedName("description") var description: String? = null
  @SerializedName("version") var version: String? = null
  @SerializedName("message") var updateMessage: String? = null

  override fun toString(): String {
    // A null field prints as the text "null".
    return "${name}\n${version}\n${updateMessage}"
  }
}
