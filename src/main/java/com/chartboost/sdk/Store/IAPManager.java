/*
 * Wraps the Play Store billing service: it binds lazily, writes "localPrice" into the product JSON
 * from getSkuDetails, and starts buy intents whose results come back through handleActivityResult.
 * service is non-null only while the connection is up, so a refresh asked for before that only
 * binds and lets onServiceConnected do the query. A purchase keeps one pending callback, and the
 * matching activity result uses it up once.
 */
package com.chartboost.sdk.Store;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.Libraries.JsonUtil;
import com.chartboost.sdk.Libraries.Util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** In-app purchases through the Play Store's in-app billing service, API version 3. */
class IAPManager {
  interface PurchaseCallback {
    void onPurchaseFinished(boolean success, JSONObject receipt);
  }

  /**
   * Starts at CBStore.CBIAPRequestCode; the buy intent and handleActivityResult both read the
   * current value.
   */
  int requestCode = CBStore.CBIAPRequestCode;

  private JSONArray products = new JSONArray();
  private IInAppBillingService service;
  private boolean bound = false;
  private boolean refreshOnConnect = false;
  private PurchaseCallback pendingCallback;

  private final ServiceConnection connection =
      new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
          service = IInAppBillingService.Stub.asInterface(binder);
          if (refreshOnConnect) {
            // Neither forced nor allowed to rebind, so only products still without a price are
            // queried.
            refresh(false, false);
          }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
          // Only service is cleared; bound stays true, so prepare won't bind again while the
          // system may reconnect this same connection.
          service = null;
        }
      };

  private static Intent serviceIntent() {
    return new Intent("com.android.vending.billing.InAppBillingService.BIND")
        .setPackage("com.android.vending");
  }

  private static Context context() {
    return Chartboost.sharedChartboost().getContext();
  }

  /** @return true if the billing service is on the device */
  boolean isAvailable() {
    return !context().getPackageManager().queryIntentServices(serviceIntent(), 0).isEmpty();
  }

  void onStart(Activity activity) {
    refresh(false, true);
  }

  void onDestroy(Activity activity) {
    // Unbinds only a connection that was bound, because unbindService throws for an unknown one.
    if (bound) {
      context().unbindService(connection);
      bound = false;
      service = null;
    }
  }

  /** Binds the service when it is there; refreshes the prices once connected if asked. */
  void prepare(boolean refresh) {
    if (isAvailable() && !bound) {
      refreshOnConnect = refresh;
      // bound takes bindService's result, so a refused bind leaves it false and a later prepare
      // tries again.
      bound = context().bindService(serviceIntent(), connection, Context.BIND_AUTO_CREATE);
    }
  }

  /** Puts each product's price, if it has none or when forced, into it as "localPrice". */
  void refresh(boolean force, boolean prepare) {
    // With prepare true the bind starts and the prices are refreshed once it connects; otherwise
    // nothing happens.
    if (service == null) {
      if (prepare) {
        prepare(true);
      }
      return;
    }
    ArrayList<String> skus = new ArrayList<>();
    for (int index = 0; index < products.length(); index++) {
      JSONObject product = products.optJSONObject(index);
      // For [{iap_id: a, localPrice: "$1"}, {iap_id: b}] with force false, only b is asked for.
      if (force || !product.has("localPrice")) {
        skus.add(product.optString("iap_id"));
      }
    }
    if (skus.isEmpty()) {
      return;
    }
    Bundle query = new Bundle();
    query.putStringArrayList("ITEM_ID_LIST", skus);
    try {
      // 3 is the billing API version and "inapp" the item type; a nonzero RESPONSE_CODE leaves
      // every price as it was.
      Bundle reply = service.getSkuDetails(3, context().getPackageName(), "inapp", query);
      if (reply.getInt("RESPONSE_CODE") != 0) {
        return;
      }
      for (String text : reply.getStringArrayList("DETAILS_LIST")) {
        JSONObject details = new JSONObject(text);
        JSONObject product = getProduct(details.optString("productId"));
        if (product != null) {
          product.put("localPrice", details.optString("price"));
        }
      }
    } catch (Exception e) {
      Util.handleException(e);
    }
  }

  void setProducts(JSONArray products) {
    this.products = products;
  }

  /** @return the product with that iap_id, or null */
  JSONObject getProduct(String iapId) {
    for (int index = 0; index < products.length(); index++) {
      if (iapId.equals(products.optJSONObject(index).optString("iap_id"))) {
        return products.optJSONObject(index);
      }
    }
    return null;
  }

  /** Starts the Play Store's purchase of the item's iap_id; fails at once if it can't. */
  void purchase(JSONObject item, PurchaseCallback callback) {
    Activity activity = CBStore.sharedStore().getActivity();
    try {
      if (service != null && activity != null) {
        // The SKU comes from the item's nested "iap" object, and the item's own "id" goes as the
        // developer payload.
        String sku = item.optJSONObject("iap").optString("iap_id");
        Bundle reply =
            service.getBuyIntent(3, context().getPackageName(), sku, "inapp", item.optString("id"));
        if (reply.getInt("RESPONSE_CODE") == 0) {
          PendingIntent buyIntent = reply.getParcelable("BUY_INTENT");
          // Stored before the intent starts, so the result can find it; a second purchase made
          // before the first result replaces it.
          pendingCallback = callback;
          activity.startIntentSenderForResult(
              buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
          return;
        }
      }
    } catch (Exception e) {
      Util.handleException(e);
    }
    // Reached when there is no service or host Activity, when the reply code is nonzero, or when
    // any step threw.
    callback.onPurchaseFinished(false, null);
  }

  /** @return false unless the result has our request code and a purchase waits for it */
  boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
    PurchaseCallback callback = pendingCallback;
    if (requestCode != this.requestCode || callback == null) {
      return false;
    }
    // Cleared before the callback runs, so a repeated result with the same code returns false.
    pendingCallback = null;
    // resultCode is tested first, so a canceled result with null data fails without reading the
    // Intent.
    if (resultCode == Activity.RESULT_OK && data.getIntExtra("RESPONSE_CODE", -1) == 0) {
      callback.onPurchaseFinished(
          true,
          JsonUtil.build(
              new JsonUtil.Entry[] {
                JsonUtil.entry("data", data.getStringExtra("INAPP_PURCHASE_DATA")),
                JsonUtil.entry("signature", data.getStringExtra("INAPP_DATA_SIGNATURE")),
              }));
    } else {
      callback.onPurchaseFinished(false, null);
    }
    return true;
  }
}
