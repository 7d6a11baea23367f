/*
 * Shows a bottom-anchored, full-width dialog that lists the given strings through UnitAdapter
 * under an optional title. onCreate sets the layout and the window attributes before initView,
 * which needs those views to exist. Tapping a row passes its index to the listener and then closes
 * the dialog, while the close icon and outside touches only dismiss it.
 */
package app.bmi

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.hzxc.qr.ksewm.R

class UnitSelectDialog(
    val activity: Activity,
    val data: MutableList<String>,
    val title: String? = ""
) : Dialog(activity, R.style.BottomDialog), View.OnClickListener {



    private fun initView() {

        findViewById<View>(R.id.iv_close).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_select_unit).text = title
        findViewById<RecyclerView>(R.id.rcv_cly).layoutManager = LinearLayoutManager(activity)
        val adapter = UnitAdapter()
        findViewById<RecyclerView>(R.id.rcv_cly).adapter = adapter
        adapter.setNewInstance(data)
        // The position indexes data as given, and with no listener set a tap only dismisses the
        // dialog.
        adapter.setOnItemClickListener { _, _, position ->
            if (mOnSelectClickListener != null) {
                mOnSelectClickListener!!.onSelect(position)
            }
            dismiss()
        }

    }

    override fun onClick(v: View) {
        dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.dialog_unit_select)
        this.setCanceledOnTouchOutside(true)
        this.setCancelable(true)
        val window = this.window
        // The attributes object is edited in place so the dialog sits at the bottom and spans the
        // screen width.
        val layoutParams = window!!.attributes
        layoutParams.gravity = Gravity.BOTTOM
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        initView()
    }

    interface OnSelectClickListener {
        fun onSelect(position: Int)
    }

    /**
     * This can be set directly or through setOnSelectClickListener, and it is read at each item
     * tap.
     */
    var mOnSelectClickListener: OnSelectClickListener? = null

    fun setOnSelectClickListener(mOnSelectClickListener: OnSelectClickListener?) {
        this.mOnSelectClickListener = mOnSelectClickListener
    }
}
