package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to ResourceAccessors each time.
 */
public final class ProviderA2 implements ViewProvider {
  public ProviderA2() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderA2();
  }

  public ProviderA2(int i) {}
}
