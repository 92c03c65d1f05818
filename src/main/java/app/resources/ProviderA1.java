package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to ResourceAccessors each time.
 */
public final class ProviderA1 implements ViewProvider {
  public ProviderA1() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderA1();
  }

  public ProviderA1(int i) {}
}
