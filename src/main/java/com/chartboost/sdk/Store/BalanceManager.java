/*
 * Holds the current balances object and tells the registered balance callbacks, in the order they
 * were added, whenever it is replaced. applyTransaction changes the local copy at once and then
 * hands the request to ApiClient. Between pause and resume, notifications are held back, and
 * resume sends only the final state.
 */
package com.chartboost.sdk.Store;

import com.chartboost.sdk.Libraries.Util;
import com.chartboost.sdk.impl.ApiClient;
import com.chartboost.sdk.impl.ApiRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** Keeps the balances (currency to amount), sends their changes and tells the callbacks. */
class BalanceManager {
  private final ApiClient apiClient;
  /**
   * LinkedHashSet keeps the order of adding and ignores a callback added twice.
   */
  private final Set<CBStore.CBStoreBalancesCallback> callbacks = new LinkedHashSet<>();
  private JSONObject balances = new JSONObject();
  private boolean paused = false;
  private boolean changedWhilePaused = false;

  BalanceManager(ApiClient apiClient) {
    this.apiClient = apiClient;
  }

  JSONObject getBalances() {
    return balances;
  }

  void updateBalances(JSONObject newBalances) {
    if (newBalances != null) {
      balances = newBalances;
      balancesChanged();
    }
  }

  /** Adds each amount to its currency and sends the request, kept until delivered. */
  void applyTransaction(ApiRequest request, JSONObject transaction) {
    try {
      JSONObject updated = new JSONObject(balances.toString());
      for (Iterator<String> currencies = transaction.keys(); currencies.hasNext(); ) {
        String currency = currencies.next();
        // A missing currency starts at 0: {gold: 10} with a transaction of {gold: -3, gems: 5}
        // gives {gold: 7, gems: 5}.
        updated.put(currency, updated.optDouble(currency, 0) + transaction.optDouble(currency));
      }
      updateBalances(updated);
    } catch (JSONException e) {
      Util.handleException(e);
    }
    // Sent even if the local update failed, and with no callback, so ApiClient keeps it for its
    // next tick when it can't go out.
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

  void pause() {
    paused = true;
  }

  /** Calls the callbacks once with the latest balances if they changed while paused. */
  void resume() {
    paused = false;
    if (changedWhilePaused) {
      balancesChanged();
    }
  }

  private void balancesChanged() {
    // A change while running resets the flag, so resume notifies only when the latest change came
    // during the pause.
    changedWhilePaused = paused;
    if (!paused) {
      List<CBStore.CBStoreBalancesCallback> callbacksCopy;
      synchronized (this) {
        // The copy is taken under the lock so that callbacks may add or remove callbacks while the
        // loop runs.
        callbacksCopy = new ArrayList<>(callbacks);
      }
      for (CBStore.CBStoreBalancesCallback callback : callbacksCopy) {
        callback.onBalancesUpdate(balances);
      }
    }
  }
}
