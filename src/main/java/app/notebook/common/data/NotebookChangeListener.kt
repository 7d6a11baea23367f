/*
 * TabTwoFragment implements this and reloads its list on either callback.
 */
package app.notebook.common.data

interface NotebookChangeListener {
    fun delete()

    fun onNotebookChanged(type: String)
}
