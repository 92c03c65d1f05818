package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to ResourceAccessors each time.
 */
public final class ProviderB1 implements ViewProvider {
  public ProviderB1() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderB1();
  }

  public ProviderB1(int i) {}
}
