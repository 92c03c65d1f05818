package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to DrawableRegistry each time.
 */
public final class ProviderB implements ViewProvider {
  public ProviderB() {}

  @Override
  public final Object invoke() {
    return DrawableRegistry.valueForProviderB();
  }

  public ProviderB(int i) {}
}
