/*
 * Produces DefaultEmbeddedSelectionChooser objects, which take no constructor arguments. The
 * factory therefore keeps no state, and one shared factory object serves every caller of create().
 */
package com.stripe.android.paymentelement.embedded;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@DaggerGenerated
@QualifierMetadata
@ScopeMetadata
public final class DefaultEmbeddedSelectionChooser_Factory implements Factory<DefaultEmbeddedSelectionChooser> {
  @Override
  public DefaultEmbeddedSelectionChooser get() {
    // A new chooser is made on every call; only the factory itself is shared.
    return newInstance();
  }

  public static DefaultEmbeddedSelectionChooser_Factory create() {
    return InstanceHolder.getInstance();
  }

  public static DefaultEmbeddedSelectionChooser newInstance() {
    return new DefaultEmbeddedSelectionChooser();
  }

  /**
   * Holder class: the JVM creates INSTANCE when it first initialises this class, such as on the
   * first getInstance call, and reuses it afterwards.
   */
  public static final class InstanceHolder {
    private static final DefaultEmbeddedSelectionChooser_Factory INSTANCE = new DefaultEmbeddedSelectionChooser_Factory();

    private InstanceHolder() {}

    public static DefaultEmbeddedSelectionChooser_Factory getInstance() {
      return INSTANCE;
    }
  }
}
