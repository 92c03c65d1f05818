package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to ResourceAccessors each time.
 */
public final class ProviderR1 implements ViewProvider {
  public ProviderR1() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderR1();
  }

  public ProviderR1(int i) {}
}
