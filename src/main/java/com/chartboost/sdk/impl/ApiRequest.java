package com.chartboost.sdk.impl;

import android.content.Context;

import com.chartboost.sdk.Libraries.JsonSchema;
import com.chartboost.sdk.Libraries.Util;

import org.json.JSONException;
import org.json.JSONObject;

/** A request to the store's API: a path and a JSON body. */
public class ApiRequest {
  final String path;
  final JSONObject body = new JSONObject();
  String appId;
  String appSignature;
  JsonSchema.Rule responseSchema;

  public ApiRequest(String path) {
    this.path = path;
  }

  public void put(String key, Object value) {
    try {
      body.put(key, value);
    } catch (JSONException e) {
      Util.handleException(e);
    }
  }

  /** Adds the app's package name to the body as "bundle". */
  public void setContext(Context context) {
    put("bundle", context.getPackageName());
  }

  public void setCredentials(String appId, String appSignature) {
    this.appId = appId;
    this.appSignature = appSignature;
  }

  public void setResponseSchema(JsonSchema.Rule responseSchema) {
    this.responseSchema = responseSchema;
  }
}
