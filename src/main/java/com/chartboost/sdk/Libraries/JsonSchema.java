package com.chartboost.sdk.Libraries;

import org.json.JSONArray;
import org.json.JSONObject;

/** Rules that a JSON value must pass. A missing value is seen as null. */
public final class JsonSchema {
  private JsonSchema() {}

  public interface Rule {
    boolean validate(Object value);
  }

  public static class Field {
    private final String name;
    private final Rule rule;

    private Field(String name, Rule rule) {
      this.name = name;
      this.rule = rule;
    }
  }

  public static Field field(String name, Rule rule) {
    return new Field(name, rule);
  }

  /** A JSONObject whose every field passes its rule. */
  public static Rule objectOf(Field[] fields) {
    return value -> {
      if (!(value instanceof JSONObject)) {
        return false;
      }
      for (Field field : fields) {
        if (!field.rule.validate(((JSONObject) value).opt(field.name))) {
          return false;
        }
      }
      return true;
    };
  }

  /** A JSONArray whose every element passes the rule. */
  public static Rule arrayOf(Rule rule) {
    return value -> {
      if (!(value instanceof JSONArray)) {
        return false;
      }
      for (int index = 0; index < ((JSONArray) value).length(); index++) {
        if (!rule.validate(((JSONArray) value).opt(index))) {
          return false;
        }
      }
      return true;
    };
  }

  public static Rule anyOf(Rule[] rules) {
    return value -> {
      for (Rule rule : rules) {
        if (rule.validate(value)) {
          return true;
        }
      }
      return false;
    };
  }

  /** Equals one of the values; numbers are compared by value. */
  public static Rule oneOf(Object... values) {
    return value -> {
      for (Object expected : values) {
        if (JsonCompare.equalValues(expected, value)) {
          return true;
        }
      }
      return false;
    };
  }

  /** Null, JSONObject.NULL or missing, else the rule. */
  public static Rule optional(Rule rule) {
    return value -> JSONObject.NULL.equals(value) || rule.validate(value);
  }

  /** Anything but null or missing. */
  public static Rule anyValue() {
    return value -> !JSONObject.NULL.equals(value);
  }
}
