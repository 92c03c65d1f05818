package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to DrawableRegistry each time.
 */
public final class ProviderS implements ViewProvider {
  public ProviderS() {}

  @Override
  public final Object invoke() {
    return DrawableRegistry.valueForProviderS();
  }

  public ProviderS(int i) {}
}
