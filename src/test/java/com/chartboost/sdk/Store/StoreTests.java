/*
 * Helpers the store tests share. startServer builds a StoreServer from STATE and points the store
 * at it through the cb.api.url system property. await runs Robolectric's main looper until a
 * condition holds. settle builds on await by waiting for a fresh LOADED report of the main view.
 * Recorder collects every callback the store makes.
 */
package com.chartboost.sdk.Store;

import static org.junit.Assert.assertTrue;

import com.chartboost.sdk.example.StoreExampleActivity;
import com.chartboost.sdk.stubs.StoreServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

/** What the store's tests share. */
final class StoreTests {
  /**
   * Written as lenient JSON, with unquoted keys and single quotes, which org.json parses. The
   * account starts with 100 gold and 0 gems. gem_bag costs 20 gold for 5 gems, gem_chest gives 100
   * gems through the gems_pack IAP, and crown costs 1000 gold, more than the starting balance.
   */
  static final String STATE =
      "{balances: {gold: 100, gems: 0}, iaps: [{iap_id: 'gems_pack'}], views: {"
          + "main: [{id: 'gem_bag', purchase: 'currency', currency: 'gold', amount: 20,"
          + "  reward: 'currency', reward_currency: 'gems', reward_amount: 5},"
          + " {id: 'gem_chest', iap: {iap_id: 'gems_pack'},"
          + "  reward: 'currency', reward_currency: 'gems', reward_amount: 100}],"
          + "vip: [{id: 'crown', purchase: 'currency', currency: 'gold', amount: 1000}]}}";

  /** Starts the server replacement with STATE and points the store at it. */
  static StoreServer startServer() throws Exception {
    StoreServer server =
        new StoreServer(
            StoreExampleActivity.APP_ID, StoreExampleActivity.APP_SIGNATURE, new JSONObject(STATE));
    System.setProperty("cb.api.url", server.url());
    return server;
  }

  /** Runs the main looper until the condition holds (10 seconds at most). */
  static void await(BooleanSupplier condition) throws InterruptedException {
    long deadline = System.currentTimeMillis() + 10000;
    while (true) {
      ShadowLooper.idleMainLooper();
      if (condition.getAsBoolean()) {
        return;
      }
      // The deadline is checked only after the condition, so a condition that already holds passes
      // even when it is late.
      assertTrue("timed out", System.currentTimeMillis() < deadline);
      // Server replies arrive on other threads, so the short sleep gives them time before the
      // looper runs again.
      Thread.sleep(10);
    }
  }

  /** Waits until the replies to all requests sent so far have been handled. */
  static void settle() throws InterruptedException {
    final Recorder recorder = new Recorder();
    // A new Recorder is subscribed on each call, so only a LOADED status reported after this call
    // ends the wait. LOADED statuses delivered to earlier subscribers do not count.
    CBStore.sharedStore().subscribeToStoreView("main", recorder);
    await(() -> recorder.viewStatuses.contains(CBStore.CBStoreViewStatus.LOADED));
  }

  /** The view item with that id. */
  static JSONObject item(JSONArray items, String id) {
    for (int index = 0; index < items.length(); index++) {
      if (items.optJSONObject(index).optString("id").equals(id)) {
        return items.optJSONObject(index);
      }
    }
    // Items with no id or another id are skipped, and null means no item matched.
    return null;
  }

  /**
   * Keeps every view and purchase status and every balances update in arrival order. For the view
   * items and the purchased item, it keeps only the latest.
   */
  static class Recorder
      implements CBStore.CBStoreViewCallback,
          CBStore.CBStoreBalancesCallback,
          CBStore.CBStorePurchaseCallback {
    final List<CBStore.CBStoreViewStatus> viewStatuses = new ArrayList<>();
    JSONArray viewItems;
    final List<JSONObject> balances = new ArrayList<>();
    final List<CBStore.CBStorePurchaseStatus> purchases = new ArrayList<>();
    JSONObject purchasedItem;

    @Override
    public void onStoreViewUpdate(
        CBStore.CBStoreViewStatus status, JSONArray items, String message) {
      viewStatuses.add(status);
      viewItems = items;
    }

    @Override
    public void onBalancesUpdate(JSONObject newBalances) {
      balances.add(newBalances);
    }

    @Override
    public void onPurchaseUpdate(CBStore.CBStorePurchaseStatus status, JSONObject item) {
      purchases.add(status);
      purchasedItem = item;
    }
  }
}
