package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to ResourceAccessors each time.
 */
public final class ProviderV1 implements ViewProvider {
  public ProviderV1() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderV1();
  }

  public ProviderV1(int i) {}
}
