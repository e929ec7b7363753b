/*
 * Serializable list of agents; itemsWithImage keeps only agents whose image is neither null nor
 * blank.
 */
package com.melvinia.beacon.contactform.config

import java.io.Serializable

data class AgentsUi(val items: List<AgentUi> = emptyList()) : Serializable {
    val itemsWithImage by lazy { items.filter { !it.image.isNullOrBlank() } }
}
