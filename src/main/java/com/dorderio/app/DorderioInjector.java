package com.dorderio.app;

import dagger.hilt.codegen.OriginatingElement;

@OriginatingElement(
    topLevelClass = Dorderio.class
)
@dagger.hilt.internal.GeneratedEntryPoint
@dagger.hilt.InstallIn(dagger.hilt.components.SingletonComponent.class)
public interface DorderioInjector {
  /**
   * Fills the application's injected fields. Hilt_Dorderio.inject calls it once, before onCreate
   * continues.
   */
  void injectDorderio(Dorderio dorderio);
}
