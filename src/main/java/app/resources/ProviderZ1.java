package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to ResourceAccessors each time.
 */
public final class ProviderZ1 implements ViewProvider {
  public ProviderZ1() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderZ1();
  }

  public ProviderZ1(int i) {}
}
