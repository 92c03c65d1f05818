package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to ResourceAccessors each time.
 */
public final class ProviderU1 implements ViewProvider {
  public ProviderU1() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderU1();
  }

  public ProviderU1(int i) {}
}
