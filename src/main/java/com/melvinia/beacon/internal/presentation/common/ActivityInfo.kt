package com.melvinia.beacon.internal.presentation.common

/**
 * The screen a rating prompt would show over.
 */
class ActivityInfo(val name: String)
