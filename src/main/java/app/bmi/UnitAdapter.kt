/*
 * Binds each String item into the tv_name text of one item_unit row.
 */
package app.bmi

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

import com.hzxc.qr.ksewm.R

class UnitAdapter : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_unit) {
    override fun convert(holder: BaseViewHolder, item: String) {
        holder.setText(R.id.tv_name, item)
    }

}
