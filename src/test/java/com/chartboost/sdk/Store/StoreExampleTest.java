/*
 * Runs the example Activity against the local store server. One test checks that the Activity
 * receives balances and the main view, and that pausing, stopping and starting it does not fetch
 * store info again. The other checks that, without billing, an IAP item cannot be bought and has
 * no localized price.
 */
package com.chartboost.sdk.Store;

import static com.chartboost.sdk.Store.StoreTests.*;
import static org.junit.Assert.assertEquals;

import com.chartboost.sdk.Store.StoreTests.Recorder;
import com.chartboost.sdk.example.StoreExampleActivity;
import com.chartboost.sdk.stubs.StoreServer;

import java.util.List;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Runs the example Activity, with no billing service on the device. */
@RunWith(RobolectricTestRunner.class)
public class StoreExampleTest {
  /**
   * Started once for the class, so both tests share its balances and its request log.
   */
  private static StoreServer server;

  @BeforeClass
  public static void startServer() throws Exception {
    server = StoreTests.startServer();
  }

  @Test
  public void exampleActivityReceivesBalancesAndViewItems() throws Exception {
    ActivityController<StoreExampleActivity> controller =
        Robolectric.buildActivity(StoreExampleActivity.class).setup();
    StoreExampleActivity activity = controller.get();
    settle();
    System.out.println("Balances: " + activity.balances);
    System.out.println("View items: " + activity.viewItems);

    controller.pause().stop().start();
    settle();
    // Exactly one /store/info request after the Activity is paused, stopped and started again
    // means the restart did not fetch store info a second time.
    assertEquals(1, server.requests().stream().filter(r -> r.startsWith("/store/info")).count());
    assertEquals(server.balance("gold"), activity.balances.getDouble("gold"), 0);
    assertEquals("main", activity.viewItems.getJSONObject(0).getString("view"));
  }

  @Test
  public void withoutBillingIapPurchasesFailAndPricesAreUnknown() throws Exception {
    StoreExampleActivity activity =
        Robolectric.buildActivity(StoreExampleActivity.class).setup().get();
    settle();
    JSONObject chest = item(activity.viewItems, "gem_chest");
    Recorder buyer = new Recorder();
    CBStore.sharedStore().purchaseItem(chest, true, buyer);
    assertEquals(List.of(CBStore.CBStorePurchaseStatus.IAP_UNSUCCESSFUL), buyer.purchases);
    assertEquals("--", CBStore.sharedStore().getLocalizedPrice(chest));
  }
}
