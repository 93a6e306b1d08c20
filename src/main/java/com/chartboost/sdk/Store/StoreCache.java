package com.chartboost.sdk.Store;

import android.content.Context;
import android.content.SharedPreferences;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.Libraries.Util;

import org.json.JSONException;
import org.json.JSONObject;

/** Keeps the last object loaded under each key in a SharedPreferences file of that name. */
class StoreCache {
  interface Loader {
    void load(Completion completion);
  }

  interface Completion {
    void complete(boolean success, JSONObject object);
  }

  interface Callback {
    void onResult(boolean success, JSONObject object);
  }

  private final String name;

  StoreCache(String name) {
    this.name = name;
  }

  /** When the loader fails, the callback gets what was stored before, or (false, null). */
  void fetch(String key, Loader loader, Callback callback) {
    loader.load(
        (success, object) -> {
          SharedPreferences preferences =
              Chartboost.sharedChartboost()
                  .getContext()
                  .getSharedPreferences(name, Context.MODE_PRIVATE);
          if (success) {
            preferences.edit().putString(key, object.toString()).apply();
            callback.onResult(true, object);
            return;
          }
          JSONObject stored = null;
          try {
            String text = preferences.getString(key, null);
            stored = text != null ? new JSONObject(text) : null;
          } catch (JSONException e) {
            Util.handleException(e);
          }
          callback.onResult(stored != null, stored);
        });
  }
}
