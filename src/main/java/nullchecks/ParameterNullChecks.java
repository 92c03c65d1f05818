package nullchecks;

import coil3.o_2;

import vo.k_2;
import vo.l_2;

/**
 * Each method only carries a differently annotated parameter; the bodies do nothing.
 */
public final class ParameterNullChecks {
  /**
   * The value is marked with l_2, and the method does nothing with either argument.
   */
  public static void annotatedNullable(ProjectActionHandlerG object, @l_2 o_2 value) {
  }

  public static void annotatedLower(ProjectActionHandlerG object, @l_2 o_2 value) {
  }

  public static void annotatedNonNull(ProjectActionHandlerG object, @k_2 o_2 value) {
  }
}
