package com.melvinia.beacon.internal.presentation.ui.home

/**
 * The beacon has neither messaging nor docs enabled.
 */
class NoHomeContentException : Exception("The beacon has neither messaging nor docs enabled")
