/*
 * Builds a four-slot lookup table once, when the class loads, so switch statements on AuthorType
 * can pick a case number.
 */
package com.melvinia.beacon.chat.local.author;

import com.melvinia.beacon.internal.data.remote.chat.AuthorType;

// Maps AuthorType ordinals to switch case indices.
public final class AuthorTypeMap {
    public static final int[] $SwitchMap$com$melvinia$beacon$internal$data$remote$chat$AuthorType;

    static {
        AuthorType.values();
        $SwitchMap$com$melvinia$beacon$internal$data$remote$chat$AuthorType = new int[4];
        AuthorType customer = AuthorType.customer;
        // Only slot 1 maps to case 1, and slots 0, 2 and 3 keep the default 0.
        $SwitchMap$com$melvinia$beacon$internal$data$remote$chat$AuthorType[1] = 1;
    }
}
