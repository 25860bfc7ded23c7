// Stand-in for android-ktx (androidx.core:core-ktx 0.3): ViewGroup.children, the child views in order.
package androidx.core.view

import android.view.View
import android.view.ViewGroup

val ViewGroup.children: Sequence<View>
    get() = (0 until childCount).asSequence().map { getChildAt(it) }
