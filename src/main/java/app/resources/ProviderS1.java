package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to ResourceAccessors each time.
 */
public final class ProviderS1 implements ViewProvider {
  public ProviderS1() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderS1();
  }

  public ProviderS1(int i) {}
}
