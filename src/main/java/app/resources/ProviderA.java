package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to DrawableRegistry each time.
 */
public final class ProviderA implements ViewProvider {
  public ProviderA() {}

  @Override
  public final Object invoke() {
    return DrawableRegistry.valueForProviderA();
  }

  /**
   * The int argument is ignored; it builds the same provider.
   */
  public ProviderA(int i) {}
}
