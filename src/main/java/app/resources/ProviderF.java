package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to DrawableRegistry each time.
 */
public final class ProviderF implements ViewProvider {
  public ProviderF() {}

  @Override
  public final Object invoke() {
    return DrawableRegistry.valueForProviderF();
  }

  public ProviderF(int i) {}
}
