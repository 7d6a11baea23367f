package app.notebook.common.data

import app.notebook.data.model.Picture

/**
 * Position 0 marks a notebook that is not stored yet.
 */
class NotebookBean(
    var position: Int = 0,
    var pictureIds: IntArray? = null,
    var title: String? = null,
    var content: String? = null,
    var picture: Picture? = null
)
