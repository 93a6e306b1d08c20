/*
 * Checks that an earn made while the store server is stopped reaches the server after it restarts
 * on the same port and the main looper's clock is moved forward.
 */
package com.chartboost.sdk.Store;

import static com.chartboost.sdk.Store.StoreTests.*;

import com.chartboost.sdk.example.StoreExampleActivity;
import com.chartboost.sdk.stubs.StoreServer;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** Its own class: Robolectric clears the main looper, and the store's tick with it, per test. */
@RunWith(RobolectricTestRunner.class)
public class ServerDownTest {
  @Test
  public void changesMadeWhileTheServerIsDownAreDeliveredByTick() throws Exception {
    StoreServer server = StoreTests.startServer();
    Robolectric.buildActivity(StoreExampleActivity.class).setup();
    settle();
    double serverGold = server.balance("gold");
    server.stop();

    CBStore.sharedStore().earn(7, "gold");
    // The server is restarted only after the store logs a message starting with "Kept". That makes
    // sure the first send of the 7 gold failed, so the gold must reach the server through a later
    // send.
    await(
        () ->
            ShadowLog.getLogsForTag("CBStore").stream().anyMatch(l -> l.msg.startsWith("Kept")));
    server.start();
    ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
    await(() -> server.balance("gold") == serverGold + 7);
  }
}
