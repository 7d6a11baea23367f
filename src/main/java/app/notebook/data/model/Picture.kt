/*
 * Holds one image resource id, which both the picture grid and the notebook list display.
 */
package app.notebook.data.model

data class Picture(val imageRes: Int)
