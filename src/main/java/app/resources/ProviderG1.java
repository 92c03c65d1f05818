package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to ResourceAccessors each time.
 */
public final class ProviderG1 implements ViewProvider {
  public ProviderG1() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderG1();
  }

  public ProviderG1(int i) {}
}
