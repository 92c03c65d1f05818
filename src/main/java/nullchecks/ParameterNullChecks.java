package nullchecks;

import coil3.o_2;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Each method only carries a differently annotated parameter; the bodies do nothing.
 */
public final class ParameterNullChecks {
  /**
   * The value is marked with Nullable, and the method does nothing with either argument.
   */
  public static void annotatedNullable(ProjectActionHandlerG object, @Nullable o_2 value) {
  }

  public static void annotatedLower(ProjectActionHandlerG object, @Nullable o_2 value) {
  }

  public static void annotatedNonNull(ProjectActionHandlerG object, @NonNull o_2 value) {
  }
}
