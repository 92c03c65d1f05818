package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to ResourceAccessors each time.
 */
public final class ProviderG0 implements ViewProvider {
  public ProviderG0() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderG0();
  }

  public ProviderG0(int i) {}
}
