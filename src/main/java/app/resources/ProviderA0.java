package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to ResourceAccessors each time.
 */
public final class ProviderA0 implements ViewProvider {
  public ProviderA0() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderA0();
  }

  /**
   * The int argument is ignored; it builds the same provider.
   */
  public ProviderA0(int i) {}
}
