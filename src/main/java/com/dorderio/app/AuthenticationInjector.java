package com.dorderio.app;

import c8.a_2;

/**
 * Injector interface for AuthenticationActivity. ActivityComponent implements it, which is what
 * lets the cast in Hilt_AuthenticationActivity succeed.
 */
@a_2(
    topLevelClass = AuthenticationActivity.class
)
@e8.e_2
@o7.e_2(q7.a_2.class)
public interface AuthenticationInjector {
  void injectAuthenticationActivity(AuthenticationActivity authenticationActivity);
}
