package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to DrawableRegistry each time.
 */
public final class ProviderM implements ViewProvider {
  public ProviderM() {}

  @Override
  public final Object invoke() {
    return DrawableRegistry.valueForProviderM();
  }

  public ProviderM(int i) {}
}
