/*
 * Keeps the largest position ever passed to setPosition in the preferences, stored as a string and
 * read back as an Int.
 */
package app.app.common

import core.util.tools.Prefs

object CommonUtils {
    private const val KEY_MAX_POSITION = "max_position"

    /**
     * The highest notebook position recorded so far, 0 before any.
     */
    fun getMaxPosition(): Int {
        return Prefs.getString(KEY_MAX_POSITION)?.toInt() ?: 0
    }

    fun setPosition(position: Int) {
        // An equal or smaller position leaves the stored maximum unchanged.
        if (position > getMaxPosition()) {
            Prefs.put(KEY_MAX_POSITION, position.toString())
        }
    }
}
