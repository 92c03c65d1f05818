package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to ResourceAccessors each time.
 */
public final class ProviderC1 implements ViewProvider {
  public ProviderC1() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderC1();
  }

  public ProviderC1(int i) {}
}
