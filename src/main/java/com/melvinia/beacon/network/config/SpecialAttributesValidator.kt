/*
 * Holds a URL validator passed in at construction and declares no methods.
 */
package com.melvinia.beacon.network.config

import com.melvinia.beacon.internal.core.util.ValidatesUrlContract

class SpecialAttributesValidator(private val urlValidator: ValidatesUrlContract)
