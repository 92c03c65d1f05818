/*
 * Forwards a JSONObject to the static SizeExpenses$lambda$3 of FormatsRepository$fetchExpenses$2,
 * acting as a Kotlin one-argument function; other argument types fail the cast.
 */
package com.dorderio.app.model;

import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public final class FormatsRepositoryExpensesMapper implements Function1 {
    public FormatsRepositoryExpensesMapper() {}

    @Override
    public final Object invoke(Object p0) {
        return FormatsRepository$fetchExpenses$2.SizeExpenses$lambda$3((JSONObject) p0);
    }

    public FormatsRepositoryExpensesMapper(int i) {}
}
