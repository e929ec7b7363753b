package com.melvinia.beacon.model

/**
 * Values the contact form opens with; customFieldValues are keyed by the custom field id.
 */
data class PreFilledForm(
    val name: String = "",
    val subject: String = "",
    val message: String = "",
    val email: String = "",
    val customFieldValues: Map<Int, String> = emptyMap(),
    val attachments: List<String> = emptyList()
)
