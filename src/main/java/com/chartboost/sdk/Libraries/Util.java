/*
 * Shared helpers: a mutable string box, and one place that logs unexpected exceptions at error
 * level under the "Chartboost" tag.
 */
package com.chartboost.sdk.Libraries;

import android.util.Log;

public final class Util {
  private Util() {}

  /** Holds a string that an inner class may change. */
  public static class Holder {
    private String value;

    public Holder(String value) {
      this.value = value;
    }

    public String get() {
      return value;
    }

    public void set(String value) {
      this.value = value;
    }
  }

  public static void handleException(Exception e) {
    Log.e("Chartboost", "Unexpected exception", e);
  }
}
