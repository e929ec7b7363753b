/*
 * Holds two shared, empty starting values for the contact form: a MissingFields with all four
 * flags false and an empty list, and a MessageForm built from empty lists and maps, the invalid
 * contact form config and the empty prefilled form. Each getter returns the same instance on every
 * call.
 */
package com.melvinia.beacon.contactform.config;

import com.melvinia.beacon.internal.core.model.ApiModelsKt;
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageViewState;
import com.melvinia.beacon.model.ModelsKt;

import kotlin.collections.CollectionsKt;
import java.util.LinkedHashMap;

import kotlin.collections.MapsKt;

public final class ContactFormDefaults {
    private static final MissingFields DEFAULT_VIEW_STATE = new MissingFields(false, false, false, false, CollectionsKt.emptyList());
    private static final SendMessageViewState.MessageForm EMPTY_FORM_STATE;

    /**
     * Returns the MissingFields value held in DEFAULT_VIEW_STATE, not the MessageForm.
     */
    public static final MissingFields getEmptyFormState() {
        return DEFAULT_VIEW_STATE;
    }

    static {
        // Static initializers run in text order, so DEFAULT_VIEW_STATE is already set when this
        // MessageForm embeds it. The LinkedHashMap inside it is shared by every caller of
        // getDefaultViewState.
        EMPTY_FORM_STATE = new SendMessageViewState.MessageForm(new AgentsUi(CollectionsKt.emptyList()), CollectionsKt.emptyList(), ApiModelsKt.getInvalidContactFormConfig(), MapsKt.emptyMap(), DEFAULT_VIEW_STATE, false, ModelsKt.getEMPTY_PREFILLED_FORM(), new LinkedHashMap<>(), true, true);
    }

    /**
     * Returns the shared SendMessageViewState.MessageForm built in the static block.
     */
    public static final SendMessageViewState.MessageForm getDefaultViewState() {
        return EMPTY_FORM_STATE;
    }
}
