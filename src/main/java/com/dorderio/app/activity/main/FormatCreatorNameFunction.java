/*
 * Turns a string into the result of FormatCreator.DefaultImpls.localizeText, casting the single
 * argument to String before the call.
 */
package com.dorderio.app.activity.main;

import kotlin.jvm.functions.Function1;

public final class FormatCreatorNameFunction implements Function1 {
    public FormatCreatorNameFunction() {
    }

    public FormatCreatorNameFunction(int i) {
    }
    
    @Override
    public final Object invoke(Object it) {
        return FormatCreator.DefaultImpls.localizeText((String) it);
    }
}
