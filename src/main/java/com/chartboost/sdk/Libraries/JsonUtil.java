/*
 * Helpers for making org.json values: build fills a new JSONObject from key/value entries, and
 * toJson delegates to JSONObject.wrap.
 */
package com.chartboost.sdk.Libraries;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtil {
  private JsonUtil() {}

  public static class Entry {
    private final String key;
    private final Object value;

    private Entry(String key, Object value) {
      this.key = key;
      this.value = value;
    }
  }

  public static Entry entry(String key, Object value) {
    return new Entry(key, value);
  }

  public static JSONObject build(Entry[] entries) {
    JSONObject object = new JSONObject();
    for (Entry entry : entries) {
      try {
        // A put that throws, such as one with a non-finite number, is logged and only that entry
        // is skipped.
        object.put(entry.key, entry.value);
      } catch (JSONException e) {
        Util.handleException(e);
      }
    }
    return object;
  }

  /** Maps, lists, arrays, strings and numbers as a JSON value; null if it can't be one. */
  public static Object toJson(Object value) {
    return JSONObject.wrap(value);
  }
}
