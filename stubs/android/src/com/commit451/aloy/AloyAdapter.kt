// Stand-in for Commit451 Aloy's AloyAdapter: a RecyclerView adapter over a list, built from a create lambda and a bind lambda.
package com.commit451.aloy

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

open class AloyAdapter<T, VH : RecyclerView.ViewHolder>(
        private var create: ((parent: ViewGroup, viewType: Int) -> VH)? = null,
        private val onBind: (holder: VH, position: Int, item: T) -> Unit
) : RecyclerView.Adapter<VH>() {

    val items = mutableListOf<T>()

    fun onCreate(create: (parent: ViewGroup, viewType: Int) -> VH) {
        this.create = create
    }

    fun addAll(collection: Collection<T>) {
        val start = items.size
        items.addAll(collection)
        notifyItemRangeInserted(start, collection.size)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH = create!!(parent, viewType)

    override fun onBindViewHolder(holder: VH, position: Int) = onBind(holder, position, items[position])

    override fun getItemCount() = items.size
}
