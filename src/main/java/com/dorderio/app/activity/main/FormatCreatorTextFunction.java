/*
 * Turns a string into the result of FormatCreator.DefaultImpls.localizeKey, casting the single
 * argument to String and returning the result unchanged.
 */
package com.dorderio.app.activity.main;

import kotlin.jvm.functions.Function1;

public final class FormatCreatorTextFunction implements Function1 {
    public FormatCreatorTextFunction() {
    }

    public FormatCreatorTextFunction(int i) {
    }
    
    @Override
    public final Object invoke(Object it) {
        return FormatCreator.DefaultImpls.localizeKey((String) it);
    }
}
