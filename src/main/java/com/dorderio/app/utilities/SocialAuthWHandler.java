/*
 * Stateless callback that casts its argument to DialogInterface and returns
 * SocialNetworkAuthenticator.DefaultImpls.ignoreDialog for it; other types throw
 * ClassCastException.
 */
package com.dorderio.app.utilities;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class SocialAuthWHandler implements Function1 {
    public SocialAuthWHandler() {
    }

    public SocialAuthWHandler(int i) {
    }

    @Override
    public final Object invoke(Object obj) {
        return SocialNetworkAuthenticator.DefaultImpls.ignoreDialog((DialogInterface) obj);
    }}
