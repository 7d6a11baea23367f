/*
 * Throttles repeated taps so that a quick double tap fires the listener once.
 */
package core.util.tools

import android.os.SystemClock
import android.view.View

object ClickDelegateFactory {
    private const val MIN_CLICK_INTERVAL = 500L

    /**
     * A second click on the same view that comes within MIN_CLICK_INTERVAL of the last one that
     * was passed on is dropped.
     */
    fun bindClick(view: View, listener: OnEventClickListener) {
        // Each bindClick call has its own lastClickTime, captured by its listener, so binding the
        // same view again starts a fresh clock. Example: clicks at 1000, 1300 and 1600 ms pass,
        // drop (300 < 500) and pass again. The dropped click does not move lastClickTime, so the
        // third is measured from 1000 and 600 >= 500.
        var lastClickTime: Long? = null
        view.setOnClickListener {
            // elapsedRealtime counts from boot and does not jump when the wall clock is changed.
            val now = SystemClock.elapsedRealtime()
            val last = lastClickTime
            if (last == null || now - last >= MIN_CLICK_INTERVAL) {
                lastClickTime = now
                listener.onEventClick()
            }
        }
    }

    interface OnEventClickListener {
        fun onEventClick()
    }
}
