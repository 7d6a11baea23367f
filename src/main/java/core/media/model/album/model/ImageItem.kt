package core.media.model.album.model

/**
 * One gallery image: its MediaStore id and its content URI.
 */
data class ImageItem(val id: Long, val imageUrl: String)
