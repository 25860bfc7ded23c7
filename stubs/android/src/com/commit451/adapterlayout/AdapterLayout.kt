// Stand-in for Commit451 AdapterLayout's AdapterLayout: the position of a holder shown by an AdapterLinearLayout.
package com.commit451.adapterlayout

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

object AdapterLayout {

    fun getAdapterPosition(holder: RecyclerView.ViewHolder): Int {
        val parent = holder.itemView.parent as? ViewGroup ?: return RecyclerView.NO_POSITION
        return parent.indexOfChild(holder.itemView)
    }
}
