/*
 * Asks one save question and reports the answer to a single Listener.
 */
package core.ui.widget.dialog

import android.content.Context

import androidx.appcompat.app.AlertDialog

/**
 * Asks whether to save the generated QR code: confirm reports onShowResult, cancelling reports
 * onRecycle.
 */
class SaveQrCodeDialog(context: Context) : AlertDialog(context) {
    /**
     * Null until setListener is called, so answers given before then are dropped. A later
     * setListener replaces the earlier listener.
     */
    private var listener: Listener? = null

    init {
        setMessage("保存二维码到相册？")
        setButton(BUTTON_POSITIVE, "保存") { _, _ -> listener?.onShowResult() }
        // Cancelling, rather than dismissing, sends this button through the cancel listener below,
        // the same path as the back key. So every way of declining ends in onRecycle, while the
        // positive button only dismisses and never reports onRecycle.
        setButton(BUTTON_NEGATIVE, "取消") { dialog, _ -> dialog.cancel() }
        setOnCancelListener { listener?.onRecycle() }
    }

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    interface Listener {
        fun onShowResult()

        fun onRecycle()
    }
}
