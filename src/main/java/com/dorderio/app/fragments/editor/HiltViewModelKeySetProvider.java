/*
 * Dagger factory that always yields Boolean.TRUE and is bound under the HiltViewModelMap.KeySet
 * qualifier. One shared instance lives in the nested holder class, which the JVM initialises only
 * when create() first touches it.
 */
package com.dorderio.app.fragments.editor;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@DaggerGenerated
@QualifierMetadata("dagger.hilt.android.internal.lifecycle.HiltViewModelMap.KeySet")
@ScopeMetadata
public final class HiltViewModelKeySetProvider implements Factory {

    public static final class SingletonHolder {
        public static final HiltViewModelKeySetProvider INSTANCE = new HiltViewModelKeySetProvider();

        private SingletonHolder() {
        }

        public static HiltViewModelKeySetProvider getInstance() {
            return INSTANCE;
        }
    }

    public static HiltViewModelKeySetProvider create() {
        return SingletonHolder.getInstance();
    }

    public static boolean isEnabled() {
        return true;
    }

    public Boolean getTrue() {
        return Boolean.TRUE;
    }

    @Override
    public Object get() {
        return Boolean.TRUE;
    }
}
