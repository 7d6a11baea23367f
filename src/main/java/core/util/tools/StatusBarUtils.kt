/*
 * Adjusts the status bar through the ImmersionBar library.
 */
package core.util.tools

import android.app.Activity
import android.view.View

import com.gyf.immersionbar.ImmersionBar

object StatusBarUtils {

    /**
     * Pads the top bar by the status bar's height, so its content starts below the status bar.
     */
    fun setStatusBarPadding(activity: Activity, view: View) {
        ImmersionBar.setTitleBar(activity, view)
    }

    fun setLightStatusBar(activity: Activity, dark: Boolean) {
        // Passing true asks for dark status bar icons and text, suited to a light background; init
        // applies the setting to the activity.
        ImmersionBar.with(activity).statusBarDarkFont(dark).init()
    }
}
