package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to ResourceAccessors each time.
 */
public final class ProviderC2 implements ViewProvider {
  public ProviderC2() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderC2();
  }

  public ProviderC2(int i) {}
}
