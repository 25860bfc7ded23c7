/*
 * Binds a list of knowledge-area names to checkbox rows and keeps a caller-supplied selection list
 * in step with the checkboxes. setKnowledgeAreas must be called before rows can appear. It stores
 * both lists by reference, so the caller sees every add and remove. Each toggle, whether from the
 * checkbox or a row tap, reports to the listener first and then updates the selection list.
 */
package com.cyriro.feature.practice

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView
import com.cyriro.R

class KnowledgeAreaAdapter(
        private val listener: (knowledgeArea: String, isSelected: Boolean) -> Unit
) : RecyclerView.Adapter<KnowledgeAreaAdapter.KnowledgeAreaViewHolder>() {

    /**
     * Null until setKnowledgeAreas. getItemCount reports 0 meanwhile, so the non-null assertions
     * in onBindViewHolder are not reached.
     */
    private var knowledgeAreas: List<String>? = null
    private var selectedKnowledgeAreas: MutableList<String>? = null

    class KnowledgeAreaViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textView: TextView = itemView.findViewById(R.id.textView)
        val checkBox: CheckBox = itemView.findViewById(R.id.checkBox)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): KnowledgeAreaViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_exam_knowledge_area_selection, parent, false)
        return KnowledgeAreaViewHolder(view)
    }

    override fun onBindViewHolder(holder: KnowledgeAreaViewHolder, position: Int) {
        val knowledgeArea = knowledgeAreas!![position]
        holder.itemView.setOnClickListener(ItemClickListener(holder))
        // Clears the recycled holder's old listener first, otherwise setting isChecked for the new
        // item would report a toggle for the previous one.
        holder.checkBox.setOnCheckedChangeListener(null)
        holder.checkBox.isChecked = selectedKnowledgeAreas!!.contains(knowledgeArea)
        holder.checkBox.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(compoundButton: CompoundButton?, isChecked: Boolean) {
                this@KnowledgeAreaAdapter.listener(knowledgeArea, isChecked)
                if (isChecked) {
                    selectedKnowledgeAreas!!.add(knowledgeArea)
                } else {
                    selectedKnowledgeAreas!!.remove(knowledgeArea)
                }
            }
        })
        holder.textView.text = knowledgeArea
    }

    override fun getItemCount(): Int = knowledgeAreas?.size ?: 0

    fun setKnowledgeAreas(knowledgeAreas: List<String>, selectedKnowledgeAreas: MutableList<String>) {
        this.knowledgeAreas = knowledgeAreas
        this.selectedKnowledgeAreas = selectedKnowledgeAreas
        notifyDataSetChanged()
    }

    /**
     * toggle fires the checkbox's change listener, so row taps take the same path as direct
     * checkbox taps.
     */
    private class ItemClickListener(private val holder: KnowledgeAreaAdapter.KnowledgeAreaViewHolder) : View.OnClickListener {

        override fun onClick(view: View) {
            holder.checkBox.toggle()
        }
    }
}
