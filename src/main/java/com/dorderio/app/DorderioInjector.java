package com.dorderio.app;

import c8.a_2;

@a_2(
    topLevelClass = Dorderio.class
)
@e8.e_2
@o7.e_2(d8.a_2.class)
public interface DorderioInjector {
  /**
   * Fills the application's injected fields. Hilt_Dorderio.inject calls it once, before onCreate
   * continues.
   */
  void injectDorderio(Dorderio dorderio);
}
