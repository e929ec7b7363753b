package document.picker.model.data

/**
 * A file the user picked: its display name, its size in bytes and its MIME type.
 */
data class Document(
    val name: String,
    val size: Long,
    val type: String
)
