package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to ResourceAccessors each time.
 */
public final class ProviderJ2 implements ViewProvider {
  public ProviderJ2() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderJ2();
  }

  public ProviderJ2(int i) {}
}
