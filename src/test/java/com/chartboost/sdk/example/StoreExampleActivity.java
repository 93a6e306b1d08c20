/*
 * A sample app Activity. onCreate starts Chartboost with the app id and signature, subscribes
 * itself to balances and to the store's main view, and earns 10 gold. The other lifecycle methods
 * forward to Chartboost. The two callbacks log what arrives and keep the latest data in public
 * fields that the tests read.
 */
package com.chartboost.sdk.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.Store.CBStore;

import org.json.JSONArray;
import org.json.JSONObject;

/** Example: an app's Activity that uses the store and logs what arrives. */
public class StoreExampleActivity extends Activity
    implements CBStore.CBStoreBalancesCallback, CBStore.CBStoreViewCallback {
  /**
   * StoreTests gives the server these same values; the server answers requests whose X-App-Id or
   * X-App-Signature header differs with status 401.
   */
  public static final String APP_ID = "example-app-id";
  public static final String APP_SIGNATURE = "example-app-signature";
  private static final String TAG = "StoreExample";

  // What arrived last.
  public JSONObject balances;
  public CBStore.CBStoreViewStatus viewStatus;
  public JSONArray viewItems;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Chartboost.sharedChartboost().onCreate(this, APP_ID, APP_SIGNATURE);
    CBStore store = CBStore.sharedStore();
    store.subscribeToBalances(this);
    store.subscribeToStoreView("main", this);
    store.earn(10, "gold");
  }

  @Override
  protected void onStart() {
    super.onStart();
    Chartboost.sharedChartboost().onStart(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    Chartboost.sharedChartboost().onResume(this);
  }

  @Override
  protected void onPause() {
    Chartboost.sharedChartboost().onPause(this);
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    Chartboost.sharedChartboost().onDestroy(this);
    super.onDestroy();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    Chartboost.sharedChartboost().onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBalancesUpdate(JSONObject newBalances) {
    Log.i(TAG, "Balances: " + newBalances);
    balances = newBalances;
  }

  @Override
  public void onStoreViewUpdate(CBStore.CBStoreViewStatus status, JSONArray items, String message) {
    Log.i(TAG, "View main " + status + ": " + items);
    viewStatus = status;
    // An update without items keeps the previous items, so viewItems stays usable after a status
    // that carries none.
    if (items != null) {
      viewItems = items;
    }
  }
}
