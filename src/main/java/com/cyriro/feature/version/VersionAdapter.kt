/*
 * Feeds a RecyclerView list of content versions and reports a tapped row to the listener given at
 * construction. setVersionsWithCurrent builds the list from a raw collection. It removes
 * duplicates and adds a placeholder "out dated" entry when the installed version has no same-minor
 * match. It then sorts the list in reverse comparator order and marks one row as selected.
 * setVersions replaces the list as given and leaves the selection alone. Both end with
 * notifyDataSetChanged, so every row is rebound.
 */
package com.cyriro.feature.version

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.cyriro.sort.VersionComparator
import com.cyriro.update.Version
import com.cyriro.update.VersionNumber
import com.cyriro.update.VersionUpdater
import com.cyriro.viewholder.VersionViewHolder
import java.util.Collections

class VersionAdapter(private val listener: (Version) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

  private val versions = mutableListOf<Version>()

  /**
   * -1 means no row is highlighted, and bindHolder compares each position against this value.
   */
  private var selectedPosition = -1

  fun createHolder(parent: ViewGroup,
                   viewType: Int): VersionViewHolder {

    val holder = VersionViewHolder.Factory.create(parent)

    holder.itemView.setOnClickListener {
      // The position is read at tap time, not at creation, because holders are reused for other
      // rows; taps on a holder with no current position are ignored.
      if (holder.adapterPosition != RecyclerView.NO_POSITION) {
        val version = versions[holder.adapterPosition]
        listener.invoke(version)
      }
    }

    return holder
  }

  fun bindHolder(holder: VersionViewHolder,
                 position: Int) {
    holder.bind(versions[position], position == selectedPosition)
  }

  fun setVersionsWithCurrent(currentVersion: String, versions: Collection<Version>?) {
    this.versions.clear()

    if (versions != null) {
      val uniqueVersions = VersionUpdater.dedupeVersions(versions.toMutableList())
      val newVersionList = uniqueVersions.toMutableList()

      // The match is looked up in the original collection, not the deduped copy.
      val current = VersionUpdater.findSameMinor(currentVersion, versions.toList())
      if (current == null) {
        val outdatedVersion = Version().apply {
          version = currentVersion
          name = "Out Dated Exam Version"
          description = "Please update to a new exam version."
        }
        newVersionList.add(outdatedVersion)
      }
      // Sorting and then reversing leaves the list in descending comparator order, so the loop
      // below finds the first, highest-ordered entry that shares the major number.
      Collections.sort(newVersionList, VersionComparator())
      Collections.reverse(newVersionList)

      // Select the first entry whose major number matches the installed version
      val installedVersion = VersionNumber.parse(currentVersion)
      // For example, installed "3.2" against the ordered list 4.1, 3.5, 3.2 stops at 3.5 and gives
      // index 1.
      var index = -1
      for ((pos, candidate) in newVersionList.withIndex()) {
        val number = VersionNumber.parse(candidate.version!!)
        if (installedVersion.major == number.major) {
          index = pos
          break
        }
      }

      // If no entry shares the major number, this stays -1 and no row is highlighted.
      selectedPosition = index

      this.versions.addAll(newVersionList)
    }

    notifyDataSetChanged()
  }

  fun setVersions(newVersions: List<Version>?) {

    // selectedPosition is not reset here, so an index from an earlier setVersionsWithCurrent call
    // still highlights whatever row now sits there.
    this.versions.clear()

    if (newVersions != null) {
      this.versions.addAll(newVersions)
    }

    notifyDataSetChanged()
  }

  override fun getItemCount(): Int {
    return versions.size
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder,
                                position: Int) {
    // The cast holds because onCreateViewHolder only ever returns holders made by createHolder.
    bindHolder(holder as VersionViewHolder, position)
  }

  override fun onCreateViewHolder(parent: ViewGroup,
                                  viewType: Int): RecyclerView.ViewHolder {
    return createHolder(parent, viewType)
  }
}
