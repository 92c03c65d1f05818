package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to ResourceAccessors each time.
 */
public final class ProviderN2 implements ViewProvider {
  public ProviderN2() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderN2();
  }

  public ProviderN2(int i) {}
}
