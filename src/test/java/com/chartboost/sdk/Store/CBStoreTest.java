/*
 * Robolectric tests that drive the store through its public calls. The example Activity is set up
 * as the host before each test, and a stub store server is started once for the class. A static
 * stub billing service that offers gems_pack at $1.99 stands in for the Play Store, so in-app
 * purchases and prices run without it.
 */
package com.chartboost.sdk.Store;

import static com.chartboost.sdk.Store.CBStore.CBStorePurchaseStatus.*;
import static com.chartboost.sdk.Store.CBStore.CBStoreViewStatus.*;
import static com.chartboost.sdk.Store.StoreTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.Store.StoreTests.Recorder;
import com.chartboost.sdk.example.StoreExampleActivity;
import com.chartboost.sdk.stubs.BillingService;
import com.chartboost.sdk.stubs.StoreServer;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** The store's jobs through its public calls, with the example Activity as the host. */
@RunWith(RobolectricTestRunner.class)
public class CBStoreTest {
  private static StoreServer server;
  /**
   * Static, so a setPays call carries into later tests; each purchase test sets it before buying.
   */
  private static final BillingService billing = new BillingService(Map.of("gems_pack", "$1.99"));
  private CBStore store;
  private ActivityController<StoreExampleActivity> controller;
  private StoreExampleActivity activity;

  @BeforeClass
  public static void startServer() throws Exception {
    server = StoreTests.startServer();
  }

  @Before
  public void startApp() throws Exception {
    billing.install(RuntimeEnvironment.getApplication());
    // setup drives the Activity through create, start and resume, so its lifecycle calls reach
    // Chartboost as they would in a running app.
    controller = Robolectric.buildActivity(StoreExampleActivity.class).setup();
    activity = controller.get();
    store = CBStore.sharedStore();
    settle();
  }

  private Recorder subscribe(String view) throws Exception {
    Recorder recorder = new Recorder();
    store.subscribeToStoreView(view, recorder);
    // Two statuses mean the subscription is done: LOADING, then its final status.
    await(() -> recorder.viewStatuses.size() == 2);
    return recorder;
  }

  private Recorder purchase(String item, boolean safely) throws Exception {
    Recorder buyer = new Recorder();
    store.purchaseItem(item(activity.viewItems, item), safely, buyer);
    return buyer;
  }

  private double local(String currency) {
    // Reads a currency from the example Activity's balances object, or 0 when it is absent.
    return activity.balances.optDouble(currency, 0);
  }

  /* Store views */

  @Test
  public void cacheStoreViewGivesSubscribersTheNewItems() throws Exception {
    server.setView("weekly", new JSONArray("[{id: 'shield'}]"));
    Recorder recorder = subscribe("weekly");
    server.setView("weekly", new JSONArray("[{id: 'helmet'}]"));
    // Refetching the subscribed view after the server changed adds a third status, and helmet
    // replaces shield.
    store.cacheStoreView("weekly");
    await(() -> recorder.viewStatuses.size() == 3);
    assertEquals(LOADED, recorder.viewStatuses.get(2));
    assertEquals("helmet", recorder.viewItems.getJSONObject(0).getString("id"));
  }

  @Test
  public void subscribersGetTaggedItemsAndWhenAskedTheCachedOnesFirst() throws Exception {
    Recorder recorder = subscribe("main");
    assertEquals(List.of(LOADING, LOADED), recorder.viewStatuses);
    // Each item carries the name of its view under "view".
    assertEquals("main", recorder.viewItems.getJSONObject(0).getString("view"));

    Recorder cached = new Recorder();
    // Asking for the cache gives CACHED_CONTENT at once, and the loaded view follows as a third
    // status.
    store.subscribeToStoreView("main", true, cached);
    assertEquals(List.of(LOADING, CACHED_CONTENT), cached.viewStatuses);
    await(() -> cached.viewStatuses.size() == 3);
    assertEquals(LOADED, cached.viewStatuses.get(2));
  }

  @Test
  public void unauthorizedUnknownAndMalformedViewsFail() throws Exception {
    server.setView("broken", new JSONArray("[{name: 'an item without id'}]"));
    // A wrong signature makes vip fail; the real signature is restored before the next two cases.
    server.setAppSignature("another-signature");
    assertEquals(FAILED, subscribe("vip").viewStatuses.get(1));
    server.setAppSignature(StoreExampleActivity.APP_SIGNATURE);
    // A null callback is accepted and doesn't stop the later subscription from reporting FAILED.
    store.subscribeToStoreView("missing", null);
    assertEquals(FAILED, subscribe("missing").viewStatuses.get(1));
    // broken fails because its item has no "id".
    assertEquals(FAILED, subscribe("broken").viewStatuses.get(1));
  }

  @Test
  public void unsubscribedCallbacksHearNothingMore() throws Exception {
    Recorder removed = new Recorder();
    Recorder kept = new Recorder();
    store.subscribeToBalances(removed);
    store.subscribeToBalances(kept);
    store.subscribeToStoreView("main", removed);
    store.subscribeToStoreView("main", kept);
    // One call removes the recorder from both the balance and the view subscriptions.
    store.unsubscribeCallback(removed);
    store.earn(1, "gold");
    await(() -> kept.viewStatuses.size() == 3);
    // removed heard only the LOADING given while subscribing, before it was removed.
    assertEquals(List.of(LOADING), removed.viewStatuses);
    assertTrue(removed.balances.isEmpty());

    store.unsubscribeAllCallbacks();
    store.earn(1, "gold");
    store.cacheStoreView("main");
    settle();
    // After unsubscribeAllCallbacks, kept still has its 3 statuses and the 1 balance update from
    // the first earn.
    assertEquals(3, kept.viewStatuses.size());
    assertEquals(1, kept.balances.size());
  }

  /* Balances */

  @Test
  public void earnAndSpendChangeLocalBalancesAtOnceAndTheServers() throws Exception {
    double localGold = local("gold");
    double serverGold = server.balance("gold");
    store.earn(5, "gold");
    store.spend(3, "gold", Map.of("reason", "potion"));
    // Earning 5 and spending 3 moves local gold by 2 right away, while the server's total catches
    // up later.
    assertEquals(localGold + 2, local("gold"), 0);
    await(() -> server.balance("gold") == serverGold + 2);
    // The spend's extra map must reach the server as a JSON object inside some request body.
    assertTrue(server.requests().stream().anyMatch(r -> r.contains("{\"reason\":\"potion\"}")));
  }

  @Test
  public void pausedBalanceCallbacksGetTheLatestBalancesOnceOnResume() {
    Recorder recorder = new Recorder();
    store.subscribeToBalances(recorder);
    // Pausing the Activity holds back balance notifications, and both changes happen in that
    // window.
    controller.pause();
    store.earn(1, "gold");
    store.spend(4, "gold");
    assertTrue(recorder.balances.isEmpty());
    controller.resume();
    // Two changes while paused give one callback on resume, carrying the final gold.
    assertEquals(1, recorder.balances.size());
    assertEquals(local("gold"), recorder.balances.get(0).optDouble("gold"), 0);
  }

  /* Purchases for currency */

  @Test
  public void safePurchasesTakeTheServersItemBalancesAndChangedView() throws Exception {
    // The item first costs 30 gold, and the server raises it to 40 before the buy.
    String items = "[{id: 'axe', purchase: 'currency', currency: 'gold', amount: %d}]";
    server.setView("armory", new JSONArray(String.format(items, 30)));
    Recorder armory = subscribe("armory");
    JSONObject axe = armory.viewItems.getJSONObject(0);
    server.setView("armory", new JSONArray(String.format(items, 40)));
    Recorder buyer = new Recorder();
    // A safe buy of the stale 30-gold copy: the buyer gets the server's 40-gold item, the view
    // reports CHANGED, and local gold matches the server.
    store.purchaseItem(axe, true, buyer);
    await(() -> armory.viewStatuses.size() == 3);
    assertEquals(CHANGED, armory.viewStatuses.get(2));
    assertEquals(List.of(SUCCESSFUL), buyer.purchases);
    assertEquals(40, buyer.purchasedItem.getDouble("amount"), 0);
    assertEquals(server.balance("gold"), local("gold"), 0);
    // A second buy finishes without another view change, so the count stays at 3.
    store.purchaseItem(axe, true, buyer);
    await(() -> buyer.purchases.size() == 2);
    assertEquals(3, armory.viewStatuses.size());

    // Renamed to crown with an amount of 1, the same buy ends in INSUFFICIENT_FUNDS.
    axe.put("id", "crown").put("amount", 1);
    store.purchaseItem(axe, true, buyer);
    await(() -> buyer.purchases.size() == 3);
    assertEquals(INSUFFICIENT_FUNDS, buyer.purchases.get(2));
  }

  @Test
  public void unsafePurchasesChangeLocalBalancesAtOnceAndTellTheServer() throws Exception {
    double gold = local("gold");
    double gems = local("gems");
    double serverGems = server.balance("gems");
    // An unsafe gem_bag buy takes 20 gold and adds 5 gems locally before any reply, and the
    // server's gems rise by 5 later.
    assertEquals(List.of(SUCCESSFUL), purchase("gem_bag", false).purchases);
    assertEquals(gold - 20, local("gold"), 0);
    assertEquals(gems + 5, local("gems"), 0);
    await(() -> server.balance("gems") == serverGems + 5);
  }

  @Test
  public void purchasesBeyondTheLocalBalanceFailBeforeAnythingIsSent() throws Exception {
    Recorder buyer = new Recorder();
    // An amount of 5000 exceeds the local balance, so the buy fails at once and no gem_bag request
    // reaches the server.
    store.purchaseItem(item(activity.viewItems, "gem_bag").put("amount", 5000), true, buyer);
    assertEquals(List.of(INSUFFICIENT_FUNDS), buyer.purchases);
    settle();
    assertTrue(server.requests().stream().noneMatch(r -> r.startsWith("/store/items/gem_bag")));
  }

  /* In-app purchases */

  private static Intent playStoreResult(String sku) {
    // The Intent a paid Play Store purchase of sku returns: response code 0 plus the purchase data
    // and signature extras that handleActivityResult reads.
    return new Intent()
        .putExtra("RESPONSE_CODE", 0)
        .putExtra("INAPP_PURCHASE_DATA", "{\"productId\": \"" + sku + "\"}")
        .putExtra("INAPP_DATA_SIGNATURE", "signature");
  }

  @Test
  public void iapPurchasesNeedThePlayStoresPayment() throws Exception {
    double serverGems = server.balance("gems");
    // With payments refused, gem_chest fails as IAP_UNSUCCESSFUL before any activity result.
    billing.setPays(false);
    assertEquals(List.of(IAP_UNSUCCESSFUL), purchase("gem_chest", true).purchases);
    billing.setPays(true);
    for (String sku : new String[] {"other_pack", "gems_pack"}) {
      Recorder buyer = purchase("gem_chest", true);
      assertTrue(
          Chartboost.sharedChartboost()
              .onActivityResult(store.getIAPRequestCode(), Activity.RESULT_OK, playStoreResult(sku)));
      await(() -> !buyer.purchases.isEmpty());
      assertEquals(sku.equals("gems_pack") ? SUCCESSFUL : IAP_UNSUCCESSFUL, buyer.purchases.get(0));
    }
    // Only the gems_pack purchase credits the server, with 100 gems.
    assertEquals(serverGems + 100, server.balance("gems"), 0);
  }

  @Test
  public void buyIntentsStartWithTheRequestCodeSetAndOtherCodesAreNotTaken() throws Exception {
    // A negative request code is refused with IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> store.setIAPRequestCode(-1));
    store.setIAPRequestCode(77);
    billing.setPays(true);
    Recorder buyer = purchase("gem_chest", true);
    assertEquals(77, Shadows.shadowOf(activity).getLastIntentSenderRequest().requestCode);
    // 78 isn't the set code, so false; a canceled 77 is taken and fails the pending purchase.
    assertFalse(Chartboost.sharedChartboost().onActivityResult(78, Activity.RESULT_OK, null));
    assertTrue(Chartboost.sharedChartboost().onActivityResult(77, Activity.RESULT_CANCELED, null));
    assertEquals(List.of(IAP_UNSUCCESSFUL), buyer.purchases);
  }

  @Test
  public void localizedPricesComeFromBillingAndAreRemembered() throws Exception {
    JSONObject chest = item(activity.viewItems, "gem_chest");
    // The price arrives later, from the billing stub's details for gems_pack.
    await(() -> "$1.99".equals(store.getLocalizedPrice(chest)));
    // A loader that always fails makes fetch return what was stored under this key, which shows
    // the price was saved.
    new StoreCache("CBStoreCache")
        .fetch(
            "localized-price-gems_pack",
            completion -> completion.complete(false, null),
            (success, stored) -> assertEquals("$1.99", stored.optString("price")));
    // An item without an "iap" object has no price, while an unknown iap_id gives "--".
    assertNull(store.getLocalizedPrice(new JSONObject("{id: 'sword'}")));
    assertEquals("--", store.getLocalizedPrice(new JSONObject("{iap: {iap_id: 'unknown'}}")));
  }
}
