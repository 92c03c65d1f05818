package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to ResourceAccessors each time.
 */
public final class ProviderN1 implements ViewProvider {
  public ProviderN1() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderN1();
  }

  public ProviderN1(int i) {}
}
