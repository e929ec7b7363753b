package com.melvinia.beacon.internal.domain.model

import com.melvinia.beacon.contactform.config.AgentUi
import com.melvinia.beacon.contactform.config.AgentsUi

/**
 * A member of the support team as the beacon lists it.
 */
data class BeaconAgent(
    val id: String,
    val name: String,
    val initials: String? = null,
    val photo: String? = null
)

/**
 * Initials default to the first letters of the first two words of the name.
 */
fun List<BeaconAgent>.toAgentsUi() = AgentsUi(map { agent ->
    AgentUi(
        name = agent.name,
        initials = agent.initials ?: agent.name.split(" ").filter { it.isNotBlank() }.take(2)
            .joinToString("") { it.take(1).uppercase() },
        image = agent.photo
    )
})
