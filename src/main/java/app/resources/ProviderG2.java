package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to ResourceAccessors each time.
 */
public final class ProviderG2 implements ViewProvider {
  public ProviderG2() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderG2();
  }

  public ProviderG2(int i) {}
}
