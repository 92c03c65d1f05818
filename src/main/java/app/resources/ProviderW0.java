package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to ResourceAccessors each time.
 */
public final class ProviderW0 implements ViewProvider {
  public ProviderW0() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderW0();
  }

  public ProviderW0(int i) {}
}
