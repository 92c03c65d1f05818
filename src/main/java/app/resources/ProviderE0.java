package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to ResourceAccessors each time.
 */
public final class ProviderE0 implements ViewProvider {
  public ProviderE0() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderE0();
  }

  public ProviderE0(int i) {}
}
