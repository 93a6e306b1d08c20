package com.chartboost.sdk.Store;

import com.chartboost.sdk.Libraries.Util;
import com.chartboost.sdk.impl.ApiClient;
import com.chartboost.sdk.impl.ApiRequest;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** Keeps the balances (currency to amount), sends their changes and tells the callbacks. */
class BalanceManager {
  private final ApiClient apiClient;
  private final Set<CBStore.CBStoreBalancesCallback> callbacks = new LinkedHashSet<>();
  private JSONObject balances = new JSONObject();
  private boolean paused = false;
  private boolean changedWhilePaused = false;

  BalanceManager(ApiClient apiClient) {
    this.apiClient = apiClient;
  }

  synchronized JSONObject getBalances() {
    return balances;
  }

  void updateBalances(JSONObject newBalances) {
    if (newBalances != null) {
      synchronized (this) {
        balances = newBalances;
      }
      balancesChanged();
    }
  }

  /** Adds each amount to its currency and sends the request, kept until delivered. */
  void applyTransaction(ApiRequest request, JSONObject transaction) {
    synchronized (this) {
      try {
        JSONObject updated = new JSONObject(balances.toString());
        Iterator<String> currencies = transaction.keys();
        while (currencies.hasNext()) {
          String currency = currencies.next();
          updated.put(currency, updated.optDouble(currency, 0) + transaction.optDouble(currency));
        }
        balances = updated;
      } catch (JSONException e) {
        Util.handleException(e);
      }
    }
    balancesChanged();
    apiClient.send(request, null);
  }

  synchronized void addCallback(CBStore.CBStoreBalancesCallback callback) {
    callbacks.add(callback);
  }

  synchronized void removeCallback(CBStore.CBStoreCallback callback) {
    callbacks.remove(callback);
  }

  synchronized void removeAllCallbacks() {
    callbacks.clear();
  }

  synchronized void pause() {
    paused = true;
  }

  /** Calls the callbacks once with the latest balances if they changed while paused. */
  void resume() {
    synchronized (this) {
      paused = false;
    }
    if (changedWhilePaused) {
      balancesChanged();
    }
  }

  private void balancesChanged() {
    Set<CBStore.CBStoreBalancesCallback> callbacksCopy;
    synchronized (this) {
      changedWhilePaused = paused;
      if (paused) {
        return;
      }
      callbacksCopy = new LinkedHashSet<>(callbacks);
    }
    for (CBStore.CBStoreBalancesCallback callback : callbacksCopy) {
      callback.onBalancesUpdate(balances);
    }
  }
}
