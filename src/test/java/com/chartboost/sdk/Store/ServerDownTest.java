package com.chartboost.sdk.Store;

import static org.junit.Assert.assertEquals;

import com.chartboost.sdk.example.StoreExampleActivity;
import com.chartboost.sdk.stubs.StoreServer;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * A balance change made while the server is down is kept and delivered by the API client's tick,
 * which the store runs every 15 seconds. Its own class: Robolectric clears the main looper, and
 * with it the tick, after each test.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerDownTest {
  @Test
  public void changesMadeWhileTheServerIsDownAreDeliveredByTick() throws Exception {
    StoreServer server = StoreTests.startServer();
    StoreExampleActivity activity =
        Robolectric.buildActivity(StoreExampleActivity.class).setup().get();
    StoreTests.settle();
    double serverGold = server.balance("gold");
    server.stop();

    CBStore.sharedStore().earn(7, "gold");
    assertEquals(serverGold + 7, activity.balances.optDouble("gold"), 0);
    StoreTests.await(
        () ->
            ShadowLog.getLogsForTag("CBStore").stream().anyMatch(l -> l.msg.startsWith("Kept")));
    server.start();
    ShadowLooper.idleMainLooper(14, TimeUnit.SECONDS);
    Thread.sleep(500);
    assertEquals(serverGold, server.balance("gold"), 0);
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    StoreTests.await(() -> server.balance("gold") == serverGold + 7);
  }
}
