package com.melvinia.beacon.internal.core.model

import com.melvinia.beacon.model.BeaconConfigOverrides
import com.melvinia.beacon.model.FocusMode

/**
 * A beacon's config as the server sends it and as the datastore keeps it.
 */
data class BeaconConfigApi(
    val id: String = "",
    val companyName: String = "",
    val messagingEnabled: Boolean = false,
    val docsEnabled: Boolean = false,
    val allowAttachments: Boolean = false,
    val emailTranscriptEnabled: Boolean = false,
    val display: DisplayConfigApi = DisplayConfigApi(),
    val messaging: MessagingConfigApi = MessagingConfigApi(),
    val labels: Map<String, String> = emptyMap()
)

data class DisplayConfigApi(
    val color: String = "",
    val focusMode: FocusMode = FocusMode.NEUTRAL
)

data class MessagingConfigApi(
    val chatEnabled: Boolean = false,
    val authType: BeaconAuthType = BeaconAuthType.basic,
    val contactForm: ContactFormConfigApi = invalidContactFormConfig,
    val chat: ChatConfigApi = ChatConfigApi()
)

data class ContactFormConfigApi(
    val showName: Boolean = false,
    val showSubject: Boolean = false,
    val allowAttachments: Boolean = false
)

data class ChatConfigApi(
    val requireEmail: Boolean = false
)

/**
 * basic: customers are known by the e-mail the app gives; secure: the app also signs it.
 */
enum class BeaconAuthType {
    basic,
    secure
}

val invalidContactFormConfig = ContactFormConfigApi()

/**
 * Stands for "no config yet": nothing is enabled.
 */
val invalidBeacon = BeaconConfigApi()

fun BeaconConfigApi.withOverrides(overrides: BeaconConfigOverrides): BeaconConfigApi = copy(
    messagingEnabled = overrides.messagingEnabled ?: messagingEnabled,
    docsEnabled = overrides.docsEnabled ?: docsEnabled,
    display = display.copy(color = overrides.color ?: display.color),
    messaging = messaging.copy(chatEnabled = overrides.chatEnabled ?: messaging.chatEnabled)
)
