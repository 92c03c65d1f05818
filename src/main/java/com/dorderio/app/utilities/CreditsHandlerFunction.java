/*
 * Builds the purchase alert for a CreditsIab. It captures that instance and the user's choice
 * string. On invoke it hands them, together with the AlertBuilder argument, to
 * CreditsIab.DefaultImpls.buildPurchaseAlert and returns that call's result.
 */
package com.dorderio.app.utilities;

import com.dorderio.core.util.AlertBuilder;

import kotlin.jvm.functions.Function1;

public final class CreditsHandlerFunction implements Function1 {
    public final boolean $justPurchased;
    public final CreditsIab $this;
    public final String $userChoice;

    public CreditsHandlerFunction(boolean $justPurchased, CreditsIab $this, String $userChoice) {
        this.$justPurchased = $justPurchased;
        this.$this = $this;
        this.$userChoice = $userChoice;
    }

    @Override
    public final Object invoke(Object arg) {
        // The first argument is always true; the captured flag is not passed on
        return CreditsIab.DefaultImpls.buildPurchaseAlert(true, this.$this, this.$userChoice, (AlertBuilder) arg);
    }
}
