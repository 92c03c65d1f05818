package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to DrawableRegistry each time.
 */
public final class ProviderR implements ViewProvider {
  public ProviderR() {}

  @Override
  public final Object invoke() {
    return DrawableRegistry.valueForProviderR();
  }

  public ProviderR(int i) {}
}
