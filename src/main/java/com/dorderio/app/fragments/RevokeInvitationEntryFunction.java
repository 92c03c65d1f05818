/*
 * Kotlin one-argument function that casts its argument to Map.Entry and returns
 * Team$revokeInvitation$1.valuesOf applied to that entry.
 */
package com.dorderio.app.fragments;

import java.util.Map;

import kotlin.jvm.functions.Function1;

public final class RevokeInvitationEntryFunction implements Function1 {
    public RevokeInvitationEntryFunction() {}

    @Override
    public final Object invoke(Object entry) {
        return Team$revokeInvitation$1.valuesOf((Map.Entry) entry);
    }

    public RevokeInvitationEntryFunction(int i) {}
}
