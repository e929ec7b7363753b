package com.melvinia.beacon.internal.domain.model

import com.melvinia.beacon.internal.core.model.CustomFieldValue

/**
 * A custom field the customer left untouched.
 */
val emptyCustomFieldValue = CustomFieldValue("")
