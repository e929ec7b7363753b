/*
 * Keeps the Beacon SDK's per-device state in one private SharedPreferences file. Strings and
 * booleans sit under fixed keys, and structured values such as the config, overrides, forms,
 * attribute maps and article lists are stored as JSON converted through MoshiJsonConverter.
 * Construction ensures an install id, hands the store to the upgrade callback when the running
 * version compares higher than the stored one, then records the running version. Getters cache
 * nothing: each one reads and parses its key again, and falls back to an empty or invalid default
 * when nothing is stored. Setting the name or an accepted e-mail also raises the should-identify
 * flag.
 */
package com.melvinia.beacon.network.config

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.model.BeaconAuthType
import com.melvinia.beacon.internal.core.model.BeaconConfigApi
import com.melvinia.beacon.internal.core.model.ChatConfigApi
import com.melvinia.beacon.internal.core.model.ContactFormConfigApi
import com.melvinia.beacon.internal.core.model.SdkVersion
import com.melvinia.beacon.internal.core.model.invalidBeacon
import com.melvinia.beacon.internal.core.util.URLValidator
import com.melvinia.beacon.internal.core.model.withOverrides
import com.melvinia.beacon.internal.data.extensions.getStringOrEmpty
import com.melvinia.beacon.internal.data.extensions.isValidEmail
import com.melvinia.beacon.internal.data.extensions.saveStringPreference
import com.melvinia.beacon.model.BeaconConfigOverrides
import com.melvinia.beacon.model.BeaconUser
import com.melvinia.beacon.model.EMPTY_PREFILLED_FORM
import com.melvinia.beacon.model.PreFilledForm
import com.melvinia.beacon.model.SuggestedArticle
import com.melvinia.beacon.model.emptyBeaconConfigOverrides
import timber.log.Timber
import java.util.UUID

class PrefsBeaconStore(
    context: Context,
    private val sessionAttributeMapCleaner: SessionAttributeMapCleaner = SessionAttributeMapCleaner(),
    beaconSpecialAttributesValidator: SpecialAttributesValidator = SpecialAttributesValidator(URLValidator()),
    private val sdkUpgradeCallback: SdkUpgradeCallback = SdkUpgradeCallback()
) : BeaconDatastore {

    /**
     * Declared before the init block so it is assigned before init reads and writes through it,
     * because Kotlin runs property initializers and init blocks in source order.
     */
    private val preferences: SharedPreferences =
        context.getSharedPreferences(BEACON_PREFERENCES_KEY, Context.MODE_PRIVATE)

    init {

        // Only a missing or empty id triggers generation, so the random UUID is created on first
        // launch and kept across later constructions and upgrades.
        if(getInstallId().isEmpty()) {
            val installId = UUID.randomUUID().toString()
            preferences.edit()
                .putString(BEACON_INSTALL_ID, installId)
                .apply()
        }

        // A device with no stored version is treated as running SdkVersion.DEFAULT, so a first
        // install is compared against that default.
        val oldVersionValue = preferences.getString(BEACON_SDK_VERSION, null) ?: SdkVersion.DEFAULT.value
        val oldVersion = SdkVersion(oldVersionValue)
        val currentVersion = SdkVersion("2.2.2")

        // The stored config is dropped when a newer SDK version runs
        if(currentVersion.compareTo(oldVersion) == 1) {
            // Only a compareTo result of exactly 1 counts as an upgrade; an equal or older stored
            // version skips the callback. The callback receives this store while construction is
            // still running, so only the state set up above this point is usable.
            sdkUpgradeCallback.onUpgrade(this)
        }

        // Written after the callback, so if onUpgrade throws, the old version stays stored and the
        // upgrade check runs again on the next construction.
        preferences.edit()
            .putString(BEACON_SDK_VERSION, currentVersion.value)
            .apply()
    }

    /**
     * Returns the stored config with the override values applied on top. Both are read and parsed
     * again on every call, and so are the messaging getters below that go through this method.
     */
    override fun getConfig(): BeaconConfigApi {
        return getStoredConfig().withOverrides(getConfigOverrides())
    }

    override fun getContactFormConfig(): ContactFormConfigApi {
        return getConfig().messaging.contactForm
    }

    override fun getChatConfig(): ChatConfigApi {
        return getConfig().messaging.chat
    }

    override fun getAuthType(): BeaconAuthType {
        return getConfig().messaging.authType
    }

    override fun isMessagingEnabled(): Boolean {
        return getConfig().messagingEnabled
    }

    override fun getCompanyName(): String {
        // Unlike the other config getters, this reads the stored config without the overrides
        // applied.
        return getStoredConfig().companyName
    }

    override fun areDocsEnabled(): Boolean {
        return getConfig().docsEnabled
    }

    fun getStoredConfig(): BeaconConfigApi {
        // Returns invalidBeacon when nothing is stored or the stored JSON is a literal null;
        // malformed JSON is not caught here and surfaces as a Moshi exception.
        val storedJson = preferences.getStringOrEmpty(BEACON_CONFIG)
        return if (storedJson.isNotBlank()) {
            MoshiJsonConverter.createService(BeaconConfigApi::class.java).fromJson(storedJson)
                ?: invalidBeacon
        } else {
            invalidBeacon
        }
    }

    @SuppressLint("ApplySharedPref")
    override fun saveConfig(value: BeaconConfigApi) {
        // commit = true writes synchronously, so the config is on disk when saveConfig returns,
        // and the lint suppression covers that choice; the edit {} calls elsewhere use the default
        // apply().
        preferences.edit(commit = true) {
            putString(BEACON_CONFIG, MoshiJsonConverter.createService(BeaconConfigApi::class.java).toJson(value))
        }
    }

    override fun getUser(): BeaconUser {
        val attrJson = preferences.getStringOrEmpty(BEACON_USER_ATTRIBUTES)
        // Attributes are stored as a JSON object of string pairs. Blank storage yields null, which
        // orEmpty below turns into an empty map. The cast is unchecked and relies on the
        // Map<String, String> adapter that adapterFor builds.
        val attributeMap = if (attrJson.isBlank()) null
        else {
            MoshiJsonConverter.adapterFor(
                Map::class.java,
                String::class.java,
                String::class.java
            ).fromJson(attrJson) as Map<String, String>?
        }

        // toMap() copies the parsed result into a new read-only map before it goes into the user.
        return BeaconUser(
            name = getName(),
            email = getEmail(),
            company = preferences.getStringOrEmpty(BEACON_COMPANY),
            jobTitle = preferences.getStringOrEmpty(BEACON_JOB_TITLE),
            avatar = preferences.getStringOrEmpty(BEACON_AVATAR_URL),
            attributes = attributeMap.orEmpty().toMap()
        )
    }

    override fun shouldShowPrefilledCustomFields(): Boolean {
        // Defaults to true while the key is unset; this class has no setter for it.
        return preferences.getBoolean(BEACON_SHOW_PREFILLED_CUSTOM_FIELDS, true)
    }

    override fun setBeaconId(value: String) {
        preferences.saveStringPreference(BEACON_ID_KEY, value)
    }

    fun setAppId(value: String) {
        preferences.saveStringPreference(BEACON_APP_ID, value)
    }

    override fun getAppId(): String {
        return preferences.getStringOrEmpty(BEACON_APP_ID)
    }

    override fun getBeaconId(): String {
        return preferences.getStringOrEmpty(BEACON_ID_KEY)
    }

    override fun getName(): String {
        return preferences.getStringOrEmpty(BEACON_NAME)
    }

    override fun setName(value: String) {
        // saveIdentified also sets the should-identify flag, so any name change, an empty one
        // included, marks the customer for identification.
        return preferences.saveIdentified(BEACON_NAME, value)
    }

    override fun getInstallId(): String {
        return preferences.getStringOrEmpty(BEACON_INSTALL_ID)
    }

    override fun getEmail(): String {
        return preferences.getStringOrEmpty(BEACON_EMAIL)
    }

    override fun setEmail(value: String) {
        // An empty value deletes the stored e-mail without touching the identify flag. A value
        // that fails isValidEmail is only logged, and any previous e-mail stays in place.
        when {
            value.isEmpty() -> {
                preferences.edit { remove(BEACON_EMAIL) }
                Timber.i("Email is empty so removing")
            }
            value.isValidEmail -> {
                preferences.saveIdentified(BEACON_EMAIL, value)
            }
            else -> Timber.i("Email: $value *not* saved as was invalid")
        }
    }

    override fun hasEmail(): Boolean {
        return getEmail().isNotEmpty()
    }

    /**
     * A user the app gave an e-mail for counts as logged in.
     */
    override fun isUserLoggedIn(): Boolean = hasEmail()

    override fun setUserJwt(value: String?) {
        // Null and empty are treated alike: both delete the key rather than store an empty token.
        preferences.edit { if (value.isNullOrEmpty()) remove(BEACON_USER_JWT) else putString(BEACON_USER_JWT, value) }
    }

    override fun setCustomerNotFound(value: Boolean) {
        preferences.edit { putBoolean(BEACON_CUSTOMER_NOT_FOUND, value) }
    }

    override fun saveSessionId(value: String) {
        preferences.saveStringPreference(BEACON_SESSION_ID, value)
    }

    override fun setHasPreviousConversations(value: Boolean) {
        preferences.edit { putBoolean(BEACON_HAS_PREVIOUS_CONVERSATIONS, value) }
    }

    override fun hasPreviousConversations(): Boolean {
        return preferences.getBoolean(BEACON_HAS_PREVIOUS_CONVERSATIONS, false)
    }

    override fun setSignature(value: String) {
        preferences.saveStringPreference(BEACON_SIGNATURE, value)
    }

    override fun getSignature(): String {
        return preferences.getStringOrEmpty(BEACON_SIGNATURE)
    }

    override fun setPushToken(value: String) {
        preferences.saveStringPreference(BEACON_PUSH_TOKEN_KEY, value)
    }

    override fun getPushToken(): String {
        return preferences.getStringOrEmpty(BEACON_PUSH_TOKEN_KEY)
    }

    override fun setPushTokenRegistered(value: Boolean) {
        preferences.edit { putBoolean(BEACON_PUSH_TOKEN_REGISTERED, value) }
    }

    override fun isPushTokenRegistered(): Boolean {
        return preferences.getBoolean(BEACON_PUSH_TOKEN_REGISTERED, false)
    }

    override fun setSessionAttributes(value: Map<String, String>) {
        // The map passes through the cleaner before serialisation, so getSessionAttributes later
        // returns the cleaned map, which need not equal the one given.
        val cleaned = sessionAttributeMapCleaner.clean(value)
        val jsonString = MoshiJsonConverter.adapterFor(
            Map::class.java,
            String::class.java,
            String::class.java
        ).toJson(cleaned)
        preferences.saveStringPreference(BEACON_SESSION_ATTRIBUTES, jsonString)
    }

    override fun getSessionAttributes(): Map<String, String> {
        val attributes = preferences.getStringOrEmpty(BEACON_SESSION_ATTRIBUTES)
        // Blank storage or a stored JSON null gives an empty map; a parsed map is copied into a
        // new one before it is returned.
        if (attributes.isNotBlank()) {
            val result = MoshiJsonConverter.adapterFor(
                Map::class.java,
                String::class.java,
                String::class.java
            ).fromJson(attributes) as Map<String, String>?
            if (result != null) {
                return result.toMap()
            }
        }
        return emptyMap()
    }

    override fun clearSessionAttributes() {
        // Stores the JSON of an empty map rather than removing the key, and getSessionAttributes
        // reads that back as an empty map.
        setSessionAttributes(emptyMap())
    }

    override fun getPreFilledForm(): PreFilledForm {
        // Shares its key with savePreFilledForm and resetPreFilledForm; when nothing is stored, or
        // the JSON is null, the result is EMPTY_PREFILLED_FORM.
        val storedPrefs = preferences.getStringOrEmpty(BEACON_PREFILLED_FORM)
        return if (storedPrefs.isNotBlank()) {
            MoshiJsonConverter.createService(PreFilledForm::class.java)
                .fromJson(storedPrefs)
                ?: EMPTY_PREFILLED_FORM
        } else {
            EMPTY_PREFILLED_FORM
        }
    }

    override fun resetPreFilledForm() {
        val emptyForm = EMPTY_PREFILLED_FORM
        // Overwrites the key with the serialised empty form rather than removing it, and
        // getPreFilledForm reads that back as the same empty form.
        preferences.saveStringPreference(
            BEACON_PREFILLED_FORM,
            MoshiJsonConverter.createService(PreFilledForm::class.java).toJson(emptyForm)
        )
    }

    override fun getSavedContactFormDraft(): PreFilledForm {
        // The draft has its own key, separate from the prefilled form, so clearing one leaves the
        // other untouched.
        val storedSavedContactFormDraft =
            preferences.getStringOrEmpty(BEACON_SAVED_CONTACT_FORM_DRAFT)
        return if (storedSavedContactFormDraft.isNotBlank()) {
            MoshiJsonConverter.createService(PreFilledForm::class.java)
                .fromJson(storedSavedContactFormDraft)
                ?: EMPTY_PREFILLED_FORM
        } else {
            EMPTY_PREFILLED_FORM
        }
    }

    override fun setSavedContactFormDraft(value: PreFilledForm) {
        preferences.saveStringPreference(
            BEACON_SAVED_CONTACT_FORM_DRAFT,
            MoshiJsonConverter.createService(PreFilledForm::class.java).toJson(value)
        )
    }

    override fun clearSavedContactFormDraft() {
        // Clearing stores the serialised empty form, the same way resetPreFilledForm does for the
        // prefilled form.
        setSavedContactFormDraft(EMPTY_PREFILLED_FORM)
    }

    override fun setLogsEnabled(value: Boolean) {
        preferences.edit { putBoolean(BEACON_LOGS_ENABLED, value) }
    }

    override fun areLogsEnabled(): Boolean {
        return preferences.getBoolean(BEACON_LOGS_ENABLED, false)
    }

    override fun isVisitor(): Boolean {
        // Defaults to true while unset; this class never writes the key.
        return preferences.getBoolean(BEACON_IS_VISITOR, true)
    }

    override fun isMessagingOverrideEnabled(): Boolean {
        // An override that leaves messagingEnabled null counts as enabled, so only an explicit
        // false turns messaging off.
        return getConfigOverrides().messagingEnabled
            ?: true
    }

    override fun isPreviousMessagesEnabled(): Boolean {
        return getConfigOverrides().enablePreviousMessages
    }

    override fun setShouldIdentifyCustomer(value: Boolean) {
        preferences.edit { putBoolean(BEACON_SHOULD_IDENTIFY_CUSTOMER, value) }
    }

    override fun shouldIdentifyCustomer(): Boolean {
        return preferences.getBoolean(BEACON_SHOULD_IDENTIFY_CUSTOMER, false)
    }

    override fun getSuggestedArticles(): List<SuggestedArticle> {
        val storedSuggestedArticles = preferences.getStringOrEmpty(BEACON_SUGGESTED_ARTICLES_KEY)
        return if (storedSuggestedArticles.isNotBlank()) {
            // Parsed as List<SuggestedArticle> through a parameterized adapter, which the
            // unchecked cast relies on. Blank storage or a JSON null gives an empty list, and this
            // class has no writer for this key.
            MoshiJsonConverter
                .adapterFor(List::class.java, SuggestedArticle::class.java)
                .fromJson(storedSuggestedArticles) as List<SuggestedArticle>?
                ?: emptyList()
        } else {
            emptyList()
        }
    }

    /**
     * The contact form asks for an e-mail until the SDK has one for the customer.
     */
    override fun isEmailRequired(): Boolean = !hasEmail()

    override fun savePreFilledForm(value: PreFilledForm) {
        preferences.saveStringPreference(
            BEACON_PREFILLED_FORM,
            MoshiJsonConverter.createService(PreFilledForm::class.java).toJson(value)
        )
    }

    /**
     * The customer has a conversation with the team once a message of theirs became one.
     */
    override fun isConversationActive(): Boolean = hasPreviousConversations()

    /**
     * Both rating flags default to false, and this class has no setter for either.
     */
    override fun isRatingPromptEnabled(): Boolean = preferences.getBoolean(BEACON_RATING_PROMPT_ENABLED, false)

    override fun isRatingPromptPending(): Boolean = preferences.getBoolean(BEACON_RATING_PROMPT_PENDING, false)

    override fun isChatEnabled(): Boolean = getConfig().messaging.chatEnabled

    /**
     * The id a chat is known under until the server has created it; none unless one was stored.
     */
    override fun hasTemporaryId(): Boolean = getTemporaryId().isNotBlank()

    override fun getTemporaryId(): String = preferences.getStringOrEmpty(BEACON_CHAT_TEMPORARY_ID)

    /**
     * A pending chat is known by its temporary id, so both getters read the same key.
     */
    override fun getPendingChatId(): String = getTemporaryId()

    /**
     * The created chat's id; the temporary id it was pending under is then done with.
     */
    override fun setCurrentChatId(value: String) {
        // Both changes go into one edit and are applied together; afterwards hasTemporaryId
        // returns false.
        preferences.edit {
            putString(BEACON_CURRENT_CHAT_ID, value)
            remove(BEACON_CHAT_TEMPORARY_ID)
        }
    }

    /**
     * A tap on an ended chat's notification opens the conversation list once there are
     * conversations to show.
     */
    override fun shouldOpenConversations(): Boolean = hasPreviousConversations()

    /** A chat's transcript is there whenever the beacon offers chat. */
    override fun isTranscriptEnabled(): Boolean = isChatEnabled()

    /** E-mail replies are there whenever the beacon offers messaging. */
    override fun isEmailEnabled(): Boolean = isMessagingEnabled()

    fun getConfigOverrides(): BeaconConfigOverrides {
        // Blank storage or a JSON null yields emptyBeaconConfigOverrides(). The result feeds
        // getConfig, isMessagingOverrideEnabled and isPreviousMessagesEnabled.
        val storedJson = preferences.getStringOrEmpty(BEACON_CONFIG_OVERRIDES)
        return if (storedJson.isNotBlank()) {
            MoshiJsonConverter.createService(BeaconConfigOverrides::class.java).fromJson(storedJson)
                ?: emptyBeaconConfigOverrides()
        } else {
            emptyBeaconConfigOverrides()
        }
    }

    private fun SharedPreferences.saveIdentified(key: String, value: String) {
        // Writes the value, then sets BEACON_SHOULD_IDENTIFY_CUSTOMER to true in a second edit.
        // That edit goes through the outer preferences, which is also the receiver at every call
        // site here.
        saveStringPreference(key, value)
        preferences.edit { putBoolean(BEACON_SHOULD_IDENTIFY_CUSTOMER, true) }
    }

    companion object {
        /**
         * Name of the SharedPreferences file opened in MODE_PRIVATE. Changing it, or any key
         * string below, leaves values already stored under the old string unread.
         */
        private const val BEACON_PREFERENCES_KEY = "com.melvinia.beacon.prefs"

        private const val BEACON_APP_ID = "com.melvinia.beacon.APP_ID"
        private const val BEACON_IS_VISITOR = "com.melvinia.beacon.IS_VISITOR"
        private const val BEACON_ID_KEY = "com.melvinia.beacon.BEACON_ID"
        private const val BEACON_INSTALL_ID = "com.melvinia.beacon.INSTALL_ID"

        private const val BEACON_NAME = "com.melvinia.beacon.NAME"
        private const val BEACON_EMAIL = "com.melvinia.beacon.EMAIL"
        private const val BEACON_SIGNATURE = "com.melvinia.beacon.SIGNATURE"
        private const val BEACON_SESSION_ATTRIBUTES = "com.melvinia.beacon.SESSION_ATTRIBUTES"
        private const val BEACON_PREFILLED_FORM = "com.melvinia.beacon.PREFILL_FORM"
        private const val BEACON_CONFIG = "com.melvinia.beacon.CONFIG"
        private const val BEACON_CONFIG_OVERRIDES = "com.melvinia.beacon.CONFIG_OVERRIDES"
        private const val BEACON_LOGS_ENABLED = "com.melvinia.beacon.LOGS_ENABLED"
        private const val BEACON_PUSH_TOKEN_KEY = "com.melvinia.beacon.PUSH_TOKEN"
        private const val BEACON_PUSH_TOKEN_REGISTERED = "com.melvinia.beacon.PUSH_TOKEN_REGISTERED"
        private const val BEACON_SAVED_CONTACT_FORM_DRAFT = "com.melvinia.beacon.SAVED_CONTACT_FORM_DRAFT"
        private const val BEACON_HAS_PREVIOUS_CONVERSATIONS =
            "com.melvinia.beacon.HAS_PREVIOUS_CONVERSATIONS"
        private const val BEACON_SHOULD_IDENTIFY_CUSTOMER =
            "com.melvinia.beacon.SHOULD_IDENTIFY_CUSTOMER"

        private const val BEACON_SHOW_PREFILLED_CUSTOM_FIELDS =
            "com.melvinia.beacon.SHOW_PREFILLED_CUSTOM_FIELDS"
        /**
         * Values are found by this exact string, not by the constant's name, so renaming the
         * constant is harmless but editing the string is not.
         */
        private const val BEACON_SUGGESTED_ARTICLES_KEY =
            "com.melvinia.beacon.ARTICLE_SUGGESTION_WITH_LINK_SUPPORT_OVERRIDES"

        // Last stored SDK version, used to detect upgrades
        private const val BEACON_SDK_VERSION = "com.melvinia.beacon.SDK_VERSION"

        private const val BEACON_USER_JWT = "com.melvinia.beacon.USER_JWT"
        private const val BEACON_CUSTOMER_NOT_FOUND = "com.melvinia.beacon.CUSTOMER_NOT_FOUND"
        private const val BEACON_SESSION_ID = "com.melvinia.beacon.SESSION_ID"
        private const val BEACON_RATING_PROMPT_ENABLED = "com.melvinia.beacon.RATING_PROMPT_ENABLED"
        private const val BEACON_RATING_PROMPT_PENDING = "com.melvinia.beacon.RATING_PROMPT_PENDING"
        private const val BEACON_CHAT_TEMPORARY_ID = "com.melvinia.beacon.CHAT_TEMPORARY_ID"
        private const val BEACON_CURRENT_CHAT_ID = "com.melvinia.beacon.CURRENT_CHAT_ID"

        // User prefs
        private const val BEACON_COMPANY = "com.melvinia.beacon.COMPANY"
        private const val BEACON_JOB_TITLE = "com.melvinia.beacon.JOB_TITLE"
        private const val BEACON_AVATAR_URL = "com.melvinia.beacon.AVATAR"
        private const val BEACON_USER_ATTRIBUTES = "com.melvinia.beacon.USER_ATTRIBUTES"
    }
}
