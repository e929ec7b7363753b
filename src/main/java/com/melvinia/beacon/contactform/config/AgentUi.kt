/*
 * Plain, serializable description of a support agent: a name, its initials and an optional image
 * reference.
 */
package com.melvinia.beacon.contactform.config

import java.io.Serializable

data class AgentUi(val name: String, val initials: String, val image: String?) : Serializable
