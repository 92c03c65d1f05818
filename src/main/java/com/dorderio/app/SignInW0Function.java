/*
 * Captures a SignIn, a tag, a source and a Uri. When invoked, it calls fetchCompaniesAndProceed
 * with them and a fixed true flag, then returns Boolean.TRUE. The invoke argument is never read,
 * so any value, including null, triggers the same call.
 */
package com.dorderio.app;

import android.net.Uri;

import kotlin.jvm.functions.Function1;

public final class SignInW0Function implements Function1 {
    public final SignIn signIn;
    public final String tag;
    public final String source;
    public final Uri uri;

    public SignInW0Function(SignIn signIn, String tag, String source, Uri uri) {
        this.signIn = signIn;
        this.tag = tag;
        this.source = source;
        this.uri = uri;
    }

    @Override
    public final Object invoke(Object result) {
        signIn.fetchCompaniesAndProceed(tag, true, source, uri);
        return Boolean.TRUE;
    }
}
