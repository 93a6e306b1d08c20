package com.chartboost.sdk.impl;

/** What went wrong with an API request. */
public class ApiError {
  private final String message;

  public ApiError(String message) {
    this.message = message;
  }

  @Override
  public String toString() {
    return message;
  }
}
