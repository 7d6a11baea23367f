/*
 * Every operation reads the whole JSON array from the preferences, changes it in memory and writes
 * the whole array back. Nothing is cached between calls, and a notebook's position is what
 * identifies it.
 */
package app.notebook.common.data

import com.google.gson.Gson

import core.util.tools.Prefs

/**
 * The notebook store: every notebook, kept as JSON in the preferences, keyed by position.
 */
object NotebookStore {
    private const val KEY_NOTEBOOKS = "notebooks"
    private val gson = Gson()

    fun getNotebooks(): MutableList<NotebookBean> {
        // With no stored key yet, this returns an empty mutable list, so callers can add to it.
        val json = Prefs.getString(KEY_NOTEBOOKS) ?: return mutableListOf()
        return gson.fromJson(json, Array<NotebookBean>::class.java).toMutableList()
    }

    /**
     * Replaces the stored notebook with the same position, or adds it when there is none.
     */
    fun updateNotebook(bean: NotebookBean) {
        val notebooks = getNotebooks()
        // Only the first notebook with a matching position is replaced; any later duplicates of
        // that position stay as they are.
        val index = notebooks.indexOfFirst { it.position == bean.position }
        if (index >= 0) notebooks[index] = bean else notebooks.add(bean)
        save(notebooks)
    }

    fun deleteNotebook(bean: NotebookBean) {
        // Removes every notebook with that position, not only the first. With nothing stored, an
        // empty JSON array is written.
        save(getNotebooks().filter { it.position != bean.position })
    }

    private fun save(notebooks: List<NotebookBean>) {
        Prefs.put(KEY_NOTEBOOKS, gson.toJson(notebooks))
    }
}
