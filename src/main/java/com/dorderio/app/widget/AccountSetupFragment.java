package com.dorderio.app.widget;

import com.dorderio.app.model.Project;

import org.json.JSONObject;

/**
 * Adapts the three-argument callback to Action.L and returns its result unchanged; the casts throw
 * ClassCastException on mismatched arguments.
 */
public final /* synthetic */ class AccountSetupFragment implements yb.p {
    public AccountSetupFragment() {
    }

    public /* synthetic */ AccountSetupFragment(int i) {
    }

    @Override // yb.p
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        return Action.L((Project) obj, (JSONObject) obj2, (Boolean) obj3);
    }
}
