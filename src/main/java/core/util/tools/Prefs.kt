/*
 * Stores small values in the app's private "prefs" SharedPreferences file.
 */
package core.util.tools

import android.content.Context
import android.content.SharedPreferences

import com.torrodex.ghbxds.App

object Prefs {
    private val preferences: SharedPreferences
        get() = App.context.getSharedPreferences("prefs", Context.MODE_PRIVATE)

    fun put(key: String, value: Boolean) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after already sees the new value.
        preferences.edit().putBoolean(key, value).apply()
    }

    fun put(key: String, value: String?) {
        // Storing null removes the key, so a later getString gives null.
        preferences.edit().putString(key, value).apply()
    }

    fun getString(key: String): String? {
        // Throws ClassCastException if the key holds a value that is not a String, such as one put
        // as a Boolean.
        return preferences.getString(key, null)
    }
}
