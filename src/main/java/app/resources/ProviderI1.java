package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to ResourceAccessors each time.
 */
public final class ProviderI1 implements ViewProvider {
  public ProviderI1() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderI1();
  }

  public ProviderI1(int i) {}
}
