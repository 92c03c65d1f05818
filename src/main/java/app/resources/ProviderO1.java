package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to ResourceAccessors each time.
 */
public final class ProviderO1 implements ViewProvider {
  public ProviderO1() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderO1();
  }

  public ProviderO1(int i) {}
}
