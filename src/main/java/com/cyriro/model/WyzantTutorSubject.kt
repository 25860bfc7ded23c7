/*
 * A tutor's subject name and description, parcelled through its annotated constructor.
 */
package com.cyriro.model

import org.parceler.Parcel
import org.parceler.ParcelConstructor

@Parcel(Parcel.Serialization.BEAN)
class WyzantTutorSubject @ParcelConstructor constructor(val name: String?, val description: String?)
