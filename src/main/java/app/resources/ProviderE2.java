package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to ResourceAccessors each time.
 */
public final class ProviderE2 implements ViewProvider {
  public ProviderE2() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderE2();
  }

  public ProviderE2(int i) {}
}
