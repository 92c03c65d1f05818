/*
 * Dagger factory for a Boolean marked with the HiltViewModelMap.KeySet qualifier; get always
 * returns Boolean.TRUE, and create hands back one shared instance held in InstanceHolder.
 */
package com.dorderio.app.fragments.create;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@DaggerGenerated
@QualifierMetadata("dagger.hilt.android.internal.lifecycle.HiltViewModelMap.KeySet")
@ScopeMetadata
public final class HiltViewModelMap_KeySetModule_ProvideFactory implements Factory<Boolean> {
    public static HiltViewModelMap_KeySetModule_ProvideFactory create() {
        return InstanceHolder.instance();
    }

    public static boolean provideKeySet() {
        return true;
    }

    public Boolean provideKeySetValue() {
        return Boolean.TRUE;
    }

    @Override
    public Boolean get() {
        return provideKeySetValue();
    }

    /**
     * Keeping the instance in a nested class defers its construction until the holder is first
     * used, because the JVM initializes a class only on first access.
     */
    public static final class InstanceHolder {
        public static final HiltViewModelMap_KeySetModule_ProvideFactory INSTANCE = new HiltViewModelMap_KeySetModule_ProvideFactory();

        private InstanceHolder() {
        }

        public static HiltViewModelMap_KeySetModule_ProvideFactory instance() {
            return INSTANCE;
        }
    }
}
