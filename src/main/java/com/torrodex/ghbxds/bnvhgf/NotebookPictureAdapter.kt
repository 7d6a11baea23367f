/*
 * Binds each Picture into a list row, setting its image and a selected or unselected marker.
 * Selection is kept in a map keyed by row position, filled by setSelected and emptied by
 * clearSelection; neither call rebinds rows, so a marker only changes when convert runs again for
 * that row.
 */
package com.torrodex.ghbxds.bnvhgf

import app.notebook.data.model.Picture
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.hzxc.qr.ksewm.R

class NotebookPictureAdapter : BaseQuickAdapter<Picture, BaseViewHolder>(R.layout.item_notebook_picture) {
    fun setSelected(position: Int, selected: Boolean) {
        selectedPositions[position] = selected
    }

    /**
     * Keyed by position, not by item, so a mark stays with its position if items move.
     */
    private val selectedPositions: MutableMap<Int, Boolean> = LinkedHashMap<Int, Boolean>()

    fun clearSelection() {
        selectedPositions.clear()
    }

    override fun convert(holder: BaseViewHolder, item: Picture) {
        holder.setImageResource(R.id.iv_notebook_picture, item.imageRes)
        // With nothing marked, every row gets the unselected icon.
        if (selectedPositions.isEmpty()) {
            holder.setImageResource(
                R.id.iv_notebook_picture_selected,
                R.mipmap.icon_picture_unselected
            )
        } else {
            for ((key) in selectedPositions.entries) {
                // After setSelected(2, true), the row at position 2 shows the selected icon; rows
                // whose position has no entry, or maps to false, show the unselected one.
                if (selectedPositions.containsKey(holder.adapterPosition)) {
                    val value = selectedPositions[holder.adapterPosition]!!
                    if (value) {
                        holder.setImageResource(
                            R.id.iv_notebook_picture_selected,
                            R.mipmap.icon_picture_selected
                        )
                    } else {
                        holder.setImageResource(
                            R.id.iv_notebook_picture_selected,
                            R.mipmap.icon_picture_unselected
                        )
                    }
                } else {
                    holder.setImageResource(
                        R.id.iv_notebook_picture_selected,
                        R.mipmap.icon_picture_unselected
                    )
                }
            }
        }
    }
}
