/*
 * Declares the help-desk SDK's stored state as getters, setters and yes-or-no queries, reached
 * through the SDK's Koin container. The entry class a looks it up only once KoinApplicationHolder
 * holds a Koin, so a beacon id or session attributes the host app gives before a.start are kept on
 * a and written here when start runs, and are written at once afterwards. start returns this store
 * with those values applied, and handlePush and navigate call start before anything else.
 */
package com.melvinia.beacon;

import com.melvinia.beacon.internal.core.model.BeaconAuthType;
import com.melvinia.beacon.internal.core.model.BeaconConfigApi;
import com.melvinia.beacon.internal.core.model.ChatConfigApi;
import com.melvinia.beacon.internal.core.model.ContactFormConfigApi;
import com.melvinia.beacon.model.BeaconUser;
import com.melvinia.beacon.model.PreFilledForm;
import com.melvinia.beacon.model.SuggestedArticle;

import java.util.List;
import java.util.Map;

/**
 * Everything the SDK keeps between launches: the beacon and its config, the user, the session,
 * the contact-form prefill and drafts, push state. PrefsBeaconStore implements it.
 */
public interface BeaconDatastore {
    BeaconConfigApi getConfig();

    ContactFormConfigApi getContactFormConfig();

    ChatConfigApi getChatConfig();

    BeaconAuthType getAuthType();

    boolean isMessagingEnabled();

    String getCompanyName();

    boolean areDocsEnabled();

    void saveConfig(BeaconConfigApi value);

    BeaconUser getUser();

    boolean shouldShowPrefilledCustomFields();

    /**
     * Written by the builder as it builds when the SDK is already running, and again by a.start
     * from the last built a, so the most recent build's beacon id is the one stored.
     */
    void setBeaconId(String value);

    String getBeaconId();

    String getAppId();

    String getName();

    void setName(String value);

    String getInstallId();

    String getEmail();

    void setEmail(String value);

    boolean hasEmail();

    boolean isUserLoggedIn();

    void setUserJwt(String value);

    void setCustomerNotFound(boolean value);

    void saveSessionId(String value);

    void setHasPreviousConversations(boolean value);

    boolean hasPreviousConversations();

    void setSignature(String value);

    String getSignature();

    void setPushToken(String value);

    String getPushToken();

    void setPushTokenRegistered(boolean value);

    boolean isPushTokenRegistered();

    /**
     * a.writeAttributes reads getSessionAttributes, adds its pending attributes (a repeated key
     * takes the pending value), passes the merged map here and then empties its pending map.
     */
    void setSessionAttributes(Map<String, String> value);

    Map<String, String> getSessionAttributes();

    void clearSessionAttributes();

    PreFilledForm getPreFilledForm();

    void resetPreFilledForm();

    PreFilledForm getSavedContactFormDraft();

    void setSavedContactFormDraft(PreFilledForm value);

    void clearSavedContactFormDraft();

    void setLogsEnabled(boolean value);

    boolean areLogsEnabled();

    boolean isVisitor();

    boolean isMessagingOverrideEnabled();

    boolean isPreviousMessagesEnabled();

    void setShouldIdentifyCustomer(boolean value);

    boolean shouldIdentifyCustomer();

    List<SuggestedArticle> getSuggestedArticles();

    boolean isEmailRequired();

    void savePreFilledForm(PreFilledForm value);

    boolean isConversationActive();

    boolean isRatingPromptEnabled();

    boolean isRatingPromptPending();

    boolean isChatEnabled();

    boolean hasTemporaryId();

    String getTemporaryId();

    String getPendingChatId();

    void setCurrentChatId(String value);

    boolean shouldOpenConversations();

    boolean isTranscriptEnabled();

    boolean isEmailEnabled();
}
