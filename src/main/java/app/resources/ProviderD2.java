package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to ResourceAccessors each time.
 */
public final class ProviderD2 implements ViewProvider {
  public ProviderD2() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderD2();
  }

  public ProviderD2(int i) {}
}
