/*
 * Records which standard inputs and which required custom fields are unfilled; hasNoMissingFields
 * holds only when all four flags are false and the list is empty.
 */
package com.melvinia.beacon.contactform.config

import com.melvinia.beacon.internal.domain.model.CustomField

data class MissingFields(
    val nameMissing: Boolean,
    val subjectMissing: Boolean,
    val messageMissing: Boolean,
    val emailMissing: Boolean,
    val missingRequiredCustomFields: List<CustomField>
) {
    fun hasNoMissingFields() = !nameMissing &&
                !subjectMissing &&
                !messageMissing &&
                !emailMissing &&
                missingRequiredCustomFields.isEmpty()
}
