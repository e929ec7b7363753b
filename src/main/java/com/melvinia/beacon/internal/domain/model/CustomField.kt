package com.melvinia.beacon.internal.domain.model

/**
 * A custom field of the contact form; options are the allowed values of a drop-down.
 */
data class CustomField(
    val id: Int,
    val name: String,
    val type: String = "text",
    val required: Boolean = false,
    val options: List<String> = emptyList()
) {
    var isHidden: Boolean = false

    fun isValidPrefilledValue(values: Map<Int, String>): Boolean {
        val value = values[id] ?: return false
        return value.isNotBlank() && (options.isEmpty() || value in options)
    }
}
