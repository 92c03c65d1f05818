package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to ResourceAccessors each time.
 */
public final class ProviderB2 implements ViewProvider {
  public ProviderB2() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderB2();
  }

  public ProviderB2(int i) {}
}
