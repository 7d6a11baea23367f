// Stand-in for the ad service: no ad is shown, each action runs at once, a banner container stays empty.
package core.ad.helper

import android.app.Activity
import android.view.ViewGroup

object AdHelper {
    fun loadBanner(activity: Activity, container: ViewGroup) {
    }

    fun showAdThen(activity: Activity, action: () -> Unit) {
        action()
    }

    fun showResultAd(activity: Activity, action: () -> Unit) {
        action()
    }
}
