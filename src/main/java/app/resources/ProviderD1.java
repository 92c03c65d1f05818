package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to ResourceAccessors each time.
 */
public final class ProviderD1 implements ViewProvider {
  public ProviderD1() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderD1();
  }

  public ProviderD1(int i) {}
}
