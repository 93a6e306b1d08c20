package com.chartboost.sdk.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.chartboost.sdk.example.StoreExampleActivity;
import com.chartboost.sdk.stubs.StoreServer;

import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Earning and spending, and balance callbacks while paused. */
@RunWith(RobolectricTestRunner.class)
public class BalancesTest {
  private static StoreServer server;
  private ActivityController<StoreExampleActivity> controller;
  private final CBStore store = CBStore.sharedStore();

  @BeforeClass
  public static void startServer() throws Exception {
    server = StoreTests.startServer();
  }

  @Before
  public void startApp() throws Exception {
    controller = Robolectric.buildActivity(StoreExampleActivity.class).setup();
    StoreTests.settle();
  }

  private double localGold() {
    return controller.get().balances.optDouble("gold");
  }

  @Test
  public void earnAndSpendChangeLocalBalancesAtOnceAndTheServers() throws Exception {
    double localGold = localGold();
    double serverGold = server.balance("gold");
    store.earn(5, "gold");
    store.spend(3, "gold", Map.of("reason", "potion"));
    assertEquals(localGold + 2, localGold(), 0);
    StoreTests.await(() -> server.balance("gold") == serverGold + 2);
    assertTrue(
        server.requests().stream()
            .anyMatch(r -> r.startsWith("/store/accounts/gold/spend ") && r.contains("potion")));
  }

  @Test
  public void pausedBalanceCallbacksGetTheLatestBalancesOnceOnResume() {
    StoreTests.Recorder recorder = new StoreTests.Recorder();
    store.subscribeToBalances(recorder);
    controller.pause();
    store.earn(1, "gold");
    store.spend(4, "gold");
    assertTrue(recorder.balances.isEmpty());
    controller.resume();
    assertEquals(1, recorder.balances.size());
    assertEquals(localGold(), recorder.balances.get(0).optDouble("gold"), 0);
  }
}
