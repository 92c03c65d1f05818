package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to DrawableRegistry each time.
 */
public final class ProviderI implements ViewProvider {
  public ProviderI() {}

  @Override
  public final Object invoke() {
    return DrawableRegistry.valueForProviderI();
  }

  public ProviderI(int i) {}
}
