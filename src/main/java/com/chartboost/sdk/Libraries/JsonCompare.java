/*
 * Deep equality for org.json values that recurses through objects and arrays and falls back to
 * equals for anything else; JsonSchema.oneOf reuses equalValues.
 */
package com.chartboost.sdk.Libraries;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JsonCompare {
  private JsonCompare() {}

  /** Deep equality: objects by key in any order, arrays in order; null equals only null. */
  public static boolean equal(JSONArray a, JSONArray b) {
    return equalValues(a, b);
  }

  /** Also compares numbers by value. */
  static boolean equalValues(Object a, Object b) {
    if (a == null || b == null) {
      return a == b;
    }
    if (a instanceof Number && b instanceof Number) {
      // Compared as doubles, so Integer 200, Long 200 and Double 200.0 are all equal.
      return ((Number) a).doubleValue() == ((Number) b).doubleValue();
    }
    if (a instanceof JSONObject && b instanceof JSONObject) {
      JSONObject objectA = (JSONObject) a;
      JSONObject objectB = (JSONObject) b;
      Iterator<String> keys = objectA.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        if (!objectB.has(key) || !equalValues(objectA.opt(key), objectB.opt(key))) {
          return false;
        }
      }
      // Every key of A was found in B with an equal value, so equal lengths rule out extra keys in
      // B: {a:1} against {a:1, b:2} fails here.
      return objectA.length() == objectB.length();
    }
    if (a instanceof JSONArray && b instanceof JSONArray) {
      JSONArray arrayA = (JSONArray) a;
      JSONArray arrayB = (JSONArray) b;
      for (int index = 0; index < arrayA.length(); index++) {
        if (!equalValues(arrayA.opt(index), arrayB.opt(index))) {
          return false;
        }
      }
      // A longer B passes the loop, so this length check is what makes [1] differ from [1, 2].
      return arrayA.length() == arrayB.length();
    }
    return a.equals(b);
  }
}
