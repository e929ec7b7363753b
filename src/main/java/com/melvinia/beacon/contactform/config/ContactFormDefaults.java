package com.melvinia.beacon.contactform.config;

import com.melvinia.beacon.internal.core.model.ApiModelsKt;
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageState;
import com.melvinia.beacon.model.ModelsKt;

import kotlin.collections.CollectionsKt;
import kotlin.collections.j_2;

public final class ContactFormDefaults {
    /**
     * Must stay above the static block: static initialisers run in source order, and
     * EMPTY_FORM_STATE reads this field.
     */
    private static final MissingFields DEFAULT_VIEW_STATE = new MissingFields(false, false, false, false, CollectionsKt.emptyList());
    private static final SendMessageState.Form EMPTY_FORM_STATE;

    /**
     * Returns the shared all-false MissingFields instance, not a Form.
     */
    public static final MissingFields getEmptyFormState() {
        return DEFAULT_VIEW_STATE;
    }

    static {
        EMPTY_FORM_STATE = new SendMessageState.Form(new AgentsUi(CollectionsKt.emptyList()), CollectionsKt.emptyList(), ApiModelsKt.getInvalidContactFormConfig(), j_2.h(), DEFAULT_VIEW_STATE, false, ModelsKt.getEMPTY_PREFILLED_FORM(), null, true, 128);
    }

    /**
     * Returns the shared SendMessageState.Form built in the static block.
     */
    public static final SendMessageState.Form getDefaultViewState() {
        return EMPTY_FORM_STATE;
    }
}
