/*
 * Stateless function that casts its argument to FormatSection and returns SetupFormats.formatKey
 * of it unchanged; the int constructor's argument is unused.
 */
package com.dorderio.app.fragments.tour;

import com.dorderio.app.model.FormatSection;

import kotlin.jvm.functions.Function1;

public final class FormatModelMapper implements Function1 {
    public FormatModelMapper() {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        return SetupFormats.formatKey((FormatSection) obj);
    }

    public FormatModelMapper(int i) {
    }
}
