package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to ResourceAccessors each time.
 */
public final class ProviderJ1 implements ViewProvider {
  public ProviderJ1() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderJ1();
  }

  public ProviderJ1(int i) {}
}
