/*
 * Holds what a user entered in the contact form, with custom-field answers keyed by CustomField
 * and attachment URI strings in a reassignable list.
 */
package com.melvinia.beacon.contactform.config

import com.melvinia.beacon.internal.core.model.CustomFieldValue
import com.melvinia.beacon.internal.domain.model.CustomField

data class FormFieldValues(
    val name: String,
    val subject: String,
    val message: String,
    val email: String,
    val fields: Map<CustomField, CustomFieldValue>,
    var attachments: List<String>
) {
    /**
     * Rebuilt on each read: maps each field's id to its text, skipping empty text; whitespace-only
     * text is kept.
     */
    val nonEmptyFieldValues: Map<Int, String>
        get() {
            val result = mutableMapOf<Int, String>()
            fields.entries.forEach { entry ->
                val customFieldId = entry.key.id
                if (entry.value.value.isNotEmpty()) {
                    result[customFieldId] = entry.value.value
                }
            }
            return result
        }
}
