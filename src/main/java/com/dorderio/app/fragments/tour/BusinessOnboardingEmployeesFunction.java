package com.dorderio.app.fragments.tour;

import com.dorderio.app.network.ApiResult;

import kotlin.jvm.functions.Function1;

/**
 * Hands the API result to the captured employees screen and always reports TRUE, whatever the
 * result held.
 */
public final class BusinessOnboardingEmployeesFunction implements Function1 {
  public final BusinessOnboardingEmployees employees;

  public BusinessOnboardingEmployeesFunction(BusinessOnboardingEmployees employees) {
    this.employees = employees;
  }

  @Override
  public final Object invoke(Object value) {
    BusinessOnboardingEmployees.onEmployeesResult(employees, (ApiResult) value);
    return Boolean.TRUE;
  }
}
