/*
 * Holds one validity flag each for company, job title and avatar URL.
 */
package com.melvinia.beacon.internal.core.model

internal data class BeaconSpecialAttributesCheckResult(
    val isCompanyValid: Boolean,
    val isJobTitleValid: Boolean,
    val isAvatarURLValid: Boolean
)
