package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to DrawableRegistry each time.
 */
public final class ProviderT implements ViewProvider {
  public ProviderT() {}

  @Override
  public final Object invoke() {
    return DrawableRegistry.valueForProviderT();
  }

  public ProviderT(int i) {}
}
