package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to ResourceAccessors each time.
 */
public final class ProviderX1 implements ViewProvider {
  public ProviderX1() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderX1();
  }

  public ProviderX1(int i) {}
}
