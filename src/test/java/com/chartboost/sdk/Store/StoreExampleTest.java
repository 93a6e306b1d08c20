package com.chartboost.sdk.Store;

import static org.junit.Assert.assertEquals;

import com.chartboost.sdk.example.StoreExampleActivity;
import com.chartboost.sdk.stubs.StoreServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Runs the example Activity against the server replacement and prints what it received. */
@RunWith(RobolectricTestRunner.class)
public class StoreExampleTest {
  @Test
  public void exampleActivityReceivesBalancesAndViewItems() throws Exception {
    StoreServer server = StoreTests.startServer();
    ActivityController<StoreExampleActivity> controller =
        Robolectric.buildActivity(StoreExampleActivity.class).setup();
    StoreExampleActivity activity = controller.get();

    StoreTests.await(
        () ->
            activity.viewStatus == CBStore.CBStoreViewStatus.LOADED
                && activity.balances.optDouble("gold") == 110);
    System.out.println("Balances: " + activity.balances);
    System.out.println("View items: " + activity.viewItems);

    controller.pause().stop().start();
    StoreTests.settle();
    assertEquals(
        1, server.requests().stream().filter(r -> r.startsWith("/store/info ")).count());
    assertEquals(110, server.balance("gold"), 0);
    assertEquals(3, activity.viewItems.length());
    assertEquals("main", activity.viewItems.getJSONObject(0).getString("view"));
  }
}
