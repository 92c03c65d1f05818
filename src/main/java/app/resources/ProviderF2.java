package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to ResourceAccessors each time.
 */
public final class ProviderF2 implements ViewProvider {
  public ProviderF2() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderF2();
  }

  public ProviderF2(int i) {}
}
