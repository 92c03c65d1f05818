/*
 * Runs RedirectTarget.runAction with the captured keep-alive function, then returns Boolean.FALSE
 * every time, regardless of what the action did.
 */
package com.dorderio.app.utilities;

import kotlin.jvm.functions.Function0;

public final class RedirectRunActionFunction implements Function0 {
    public final Function0 $keepAlive;

    public RedirectRunActionFunction(Function0 $keepAlive) {
        this.$keepAlive = $keepAlive;
    }

    @Override
    public final Object invoke() {
        RedirectTarget.runAction(this.$keepAlive);
        return Boolean.FALSE;
    }
}
