package com.melvinia.beacon.internal.presentation.mvi.legacy

/**
 * Something the user or the screen asks a reducer to do.
 */
interface ViewAction
