package com.melvinia.beacon.internal.core.model

/**
 * The value the customer gave a contact-form custom field.
 */
data class CustomFieldValue(val value: String)
