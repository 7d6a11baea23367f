/*
 * Shows a two-button alert. The positive button calls the listener set through setListener, and
 * the negative button only closes the dialog.
 */
package app.notebook.common.data

import android.content.Context

import androidx.appcompat.app.AlertDialog

/**
 * Asks before a notebook is deleted; only the confirm button reports delete().
 */
class DeleteNotebookDialog(context: Context) : AlertDialog(context) {
    /**
     * Stays null until setListener runs, so a confirm before that does nothing because of the safe
     * call.
     */
    private var listener: OnEventClickListener? = null

    init {
        setMessage("确定删除这条云签吗？")
        setButton(BUTTON_POSITIVE, "删除") { _, _ -> listener?.delete() }
        setButton(BUTTON_NEGATIVE, "取消") { _, _ -> }
    }

    fun setListener(listener: OnEventClickListener) {
        this.listener = listener
    }

    interface OnEventClickListener {
        fun delete()
    }
}
