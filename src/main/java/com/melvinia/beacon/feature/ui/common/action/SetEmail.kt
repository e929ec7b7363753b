package com.melvinia.beacon.feature.ui.common.action

import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewAction

/**
 * The customer gave the e-mail address replies go to.
 */
data class SetEmail(val value: String) : ViewAction
