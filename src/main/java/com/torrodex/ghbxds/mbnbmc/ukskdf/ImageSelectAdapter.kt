/*
 * Shows gallery images with a check mark on each and tracks the chosen one by id rather than by
 * position. convert loads the picture with Glide and sets the mark from selectedId. A tap on the
 * mark calls selectItem, which changes selectedId and asks for a rebind of only the rows whose
 * mark changes, so convert runs again for those rows. getSelectedItem reads the choice back from
 * whatever data holds at that moment.
 */
package com.torrodex.ghbxds.mbnbmc.ukskdf

import android.content.Context
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.hzxc.qr.ksewm.R
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

import core.media.model.album.model.ImageItem

class ImageSelectAdapter(var context: Context) : BaseQuickAdapter<ImageItem, BaseViewHolder>(
    R.layout.item_image_select
) {
    /**
     * Only one item is selected at a time, tracked by id; null means none.
     */
    private var selectedId: Long? = null

    /**
     * Example: with id 5 selected, a tap on id 7 sets selectedId to 7, redraws the row of 5
     * unmarked and the row of 7 marked; a second tap on 7 clears selectedId and redraws only that
     * row. indexOf compares by data class equality, so the item must match an entry in data on
     * both id and imageUrl.
     */
    fun selectItem(item: ImageItem) {
        // Kept before selectedId changes, because the previously marked row can only be found by
        // its old id.
        val lastSelectedId = selectedId
        // 检查是否点击的是当前已选中的项
        if (item.id == lastSelectedId) {
            // 取消选择
            selectedId = null
            // 刷新旧位置
            val oldPosition = data.indexOfFirst { it.id == lastSelectedId }
            notifyItemChanged(oldPosition)
        } else {
            // 更新选中状态
            selectedId = item.id

            // 刷新旧位置
            lastSelectedId?.let { oldId ->
                val oldPosition = data.indexOfFirst { it.id == oldId }
                notifyItemChanged(oldPosition)
            }

            // 刷新新位置
            val newPosition = data.indexOf(item)
            notifyItemChanged(newPosition)
        }
    }

    /**
     * Null when nothing is selected or the selected id is no longer in data.
     */
    fun getSelectedItem(): ImageItem? {
        return selectedId?.let { id ->
            data.find { it.id == id }
        }
    }

    override fun convert(holder: BaseViewHolder, item: ImageItem) {
        // 加载图片
        Glide.with(context)
            .load(item.imageUrl)
            .into(holder.getView<ImageView>(R.id.iv_image))
        val checkImageView = holder.getView<ImageView>(R.id.iv_check)
        // Set on every bind so a recycled holder never keeps another item's check state.
        checkImageView.isSelected = item.id == selectedId
        // 点击事件：切换该项的选中状态
        checkImageView.setOnClickListener {
            selectItem(item)
        }
    }
}
