/*
 * Posts JSON requests to baseUrl plus path one at a time on a single background thread, parses
 * each reply and checks it against the request's schema. Results reach the caller's callback on
 * the main thread through Chartboost's Handler. A request with no callback that is refused while
 * disabled or whose post throws is kept and sent again on tick, while one with a callback gets
 * onFailure. Nothing goes out until setEnabled(true).
 */
package com.chartboost.sdk.impl;

import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.Libraries.JsonSchema;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/** Sends requests in order; a request without callback that can't go out waits for tick(). */
public class ApiClient {
  /**
   * Accepts a value equal to 200, with numbers compared by value.
   */
  public static final JsonSchema.Rule STATUS_OK = JsonSchema.oneOf(200);

  public interface Callback {
    void onSuccess(JSONObject object, ApiRequest request);

    void onFailure(ApiRequest request, ApiError error);
  }

  private final String baseUrl;
  private final String name;
  /**
   * A single thread, so requests are posted in the order send was called.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  private final List<ApiRequest> keptRequests = new ArrayList<>();
  /**
   * volatile, so a change made on one thread is seen by the next send on any other.
   */
  private volatile boolean enabled = false;

  /** The system property cb.api.url, when set, takes the place of baseUrl; name is the log tag. */
  public ApiClient(String baseUrl, String name) {
    this.baseUrl = System.getProperty("cb.api.url", baseUrl);
    this.name = name;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public void tick() {
    List<ApiRequest> requests;
    synchronized (keptRequests) {
      // Taken and cleared under the lock, so a request kept again during this loop waits for the
      // next tick instead of being retried at once.
      requests = new ArrayList<>(keptRequests);
      keptRequests.clear();
    }
    for (ApiRequest request : requests) {
      send(request, null);
    }
  }

  public void send(ApiRequest request, Callback callback) {
    if (!enabled) {
      notSent(request, callback, "not enabled");
      return;
    }
    executor.execute(
        () -> {
          String reply;
          try {
            reply = post(request);
          } catch (IOException e) {
            notSent(request, callback, e.toString());
            return;
          }
          try {
            JSONObject response = new JSONObject(reply);
            // With no schema, any reply that parses as a JSON object is accepted.
            if (request.responseSchema == null || request.responseSchema.validate(response)) {
              finish(request, callback, response, null);
              return;
            }
          } catch (JSONException e) {
            // Handled below as an unexpected response.
          }
          finish(request, callback, null, new ApiError("Unexpected response: " + reply));
        });
  }

  private String post(ApiRequest request) throws IOException {
    HttpURLConnection connection =
        (HttpURLConnection) new URL(baseUrl + request.path).openConnection();
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type", "application/json");
    connection.setRequestProperty("X-App-Id", request.appId);
    connection.setRequestProperty("X-App-Signature", request.appSignature);
    try (OutputStream out = connection.getOutputStream()) {
      out.write(request.body.toString().getBytes(StandardCharsets.UTF_8));
    }
    // getInputStream throws IOException for an HTTP error status such as 404 or 500, so those
    // replies also take the not-sent path.
    try (InputStream in = connection.getInputStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  private void notSent(ApiRequest request, Callback callback, String reason) {
    if (callback == null) {
      synchronized (keptRequests) {
        keptRequests.add(request);
      }
      Log.w(name, "Kept " + request.path + " to send again: " + reason);
    } else {
      finish(request, callback, null, new ApiError(reason));
    }
  }

  private void finish(
      ApiRequest request, Callback callback, JSONObject response, ApiError error) {
    if (error != null) {
      Log.w(name, request.path + " failed: " + error);
    }
    if (callback != null) {
      Chartboost.sharedChartboost()
          .getHandler()
          .post(
              () -> {
                if (error == null) {
                  callback.onSuccess(response, request);
                } else {
                  callback.onFailure(request, error);
                }
              });
    }
  }
}
