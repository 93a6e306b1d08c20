/*
 * Stand-in for the store server on 127.0.0.1: it keeps the balances, IAP products and views that
 * the caller gives and answers the store's API in JSON with HTTP 200 and a "status".
 */
package com.chartboost.sdk.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreServer {
  private final String appId;
  private String appSignature;
  private final JSONObject balances;
  private final JSONArray iaps;
  private final JSONObject views;
  private final List<String> requests = new ArrayList<>();
  private HttpServer server;
  private int port = 0;

  /** @param state {"balances": {currency: amount}, "iaps": [...], "views": {view: [items]}} */
  public StoreServer(String appId, String appSignature, JSONObject state) throws IOException {
    this.appId = appId;
    this.appSignature = appSignature;
    balances = state.optJSONObject("balances");
    iaps = state.optJSONArray("iaps");
    views = state.optJSONObject("views");
    start();
  }

  /** Starts serving, on the port of before if it was stopped. */
  public void start() throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this::handle);
    server.start();
    port = server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  public String url() {
    return "http://127.0.0.1:" + port;
  }

  /** @return each request so far: its path, a space and its body */
  public synchronized List<String> requests() {
    return new ArrayList<>(requests);
  }

  public synchronized double balance(String currency) {
    return balances.optDouble(currency, 0);
  }

  public synchronized void setView(String view, JSONArray items) throws JSONException {
    views.put(view, items);
  }

  public synchronized void setAppSignature(String appSignature) {
    this.appSignature = appSignature;
  }

  private synchronized void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    requests.add(path + " " + body);
    JSONObject reply = status(401);
    try {
      if (appId.equals(exchange.getRequestHeaders().getFirst("X-App-Id"))
          && appSignature.equals(exchange.getRequestHeaders().getFirst("X-App-Signature"))) {
        reply = answer(path, new JSONObject(body));
      }
    } catch (JSONException e) {
      reply = status(400);
    }
    byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(200, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }

  private JSONObject answer(String path, JSONObject body) throws JSONException {
    String[] parts = path.split("/");
    if (path.equals("/store/info")) {
      return status(200).put("balances", balances).put("iaps", iaps);
    } else if (path.matches("/store/views/[^/]+/render")) {
      JSONArray items = views.optJSONArray(parts[3]);
      return items == null ? status(404) : status(200).put("items", items);
    } else if (path.matches("/store/accounts/[^/]+/(earn|spend)")) {
      add(parts[3], (parts[4].equals("earn") ? 1 : -1) * body.getDouble("amount"));
      return status(200).put("balances", balances);
    } else if (path.matches("/store/items/[^/]+/purchase")) {
      return purchase(parts[3], body);
    }
    return status(404);
  }

  private JSONObject purchase(String id, JSONObject body) throws JSONException {
    JSONObject item = null;
    for (Iterator<String> names = views.keys(); names.hasNext(); ) {
      JSONArray items = views.getJSONArray(names.next());
      for (int index = 0; index < items.length(); index++) {
        if (id.equals(items.getJSONObject(index).optString("id"))) {
          item = items.getJSONObject(index);
        }
      }
    }
    if (item == null) {
      return status(404);
    }
    boolean forCurrency = item.optString("purchase").equals("currency");
    if (forCurrency && balance(item.optString("currency")) < item.optDouble("amount", 0)) {
      return status(402);
    }
    JSONObject iap = item.optJSONObject("iap");
    if (iap != null) {
      JSONObject receipt = body.optJSONObject("receipt");
      String data = receipt == null ? "{}" : receipt.getString("data");
      if (!iap.getString("iap_id").equals(new JSONObject(data).optString("productId"))) {
        return status(403);
      }
    }
    if (forCurrency) {
      add(item.optString("currency"), -item.optDouble("amount", 0));
    }
    if (item.optString("reward").equals("currency")) {
      add(item.optString("reward_currency"), item.optDouble("reward_amount", 0));
    }
    JSONArray view = views.optJSONArray(body.getJSONObject("item").optString("view"));
    return status(200).put("item", item).put("balances", balances).putOpt("view", view);
  }

  private void add(String currency, double amount) throws JSONException {
    balances.put(currency, balances.optDouble(currency, 0) + amount);
  }

  private static JSONObject status(int status) {
    return new JSONObject(Map.of("status", status));
  }
}
