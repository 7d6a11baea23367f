/*
 * With no active network the safe call gives null, and null == true is false, so the check returns
 * false.
 */
package common.base.utils

import android.content.Context
import android.net.ConnectivityManager

import com.torrodex.ghbxds.App

object NetworkUtil {
    fun isNetworkAvailable(): Boolean {
        val manager = App.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }
}
