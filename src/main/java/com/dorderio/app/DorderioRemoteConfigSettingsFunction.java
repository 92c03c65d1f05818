package com.dorderio.app;

import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import kotlin.jvm.functions.Function1;

/**
 * The argument must be a FirebaseRemoteConfigSettings.Builder; invoke returns whatever
 * Dorderio.applyRemoteConfig gives back for it.
 */
public final class DorderioRemoteConfigSettingsFunction implements Function1 {
    public DorderioRemoteConfigSettingsFunction() {}

    @Override
    public final Object invoke(Object builder) {
        return Dorderio.applyRemoteConfig((FirebaseRemoteConfigSettings.Builder) builder);
    }

    public DorderioRemoteConfigSettingsFunction(int i) {}
}
