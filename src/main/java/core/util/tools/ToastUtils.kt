/*
 * Shows a short toast using the application context, so no activity is needed; Toast must be
 * called on a thread with a Looper, such as the main thread.
 */
package core.util.tools

import android.widget.Toast

import com.torrodex.ghbxds.App

object ToastUtils {
    fun show(message: String) {
        Toast.makeText(App.context, message, Toast.LENGTH_SHORT).show()
    }
}
