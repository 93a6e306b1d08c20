/*
 * Stand-in for the Play Store's in-app billing service (v3) in tests: it gives the prices it is
 * handed and refuses every purchase unless a test's own call sets it to pay.
 */
package com.chartboost.sdk.stubs;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageManager;

public class BillingService extends IInAppBillingService.Stub {
  private static final String ACTION = "com.android.vending.billing.InAppBillingService.BIND";

  private final Map<String, String> prices;
  private boolean pays = false;
  private Application application;

  /** @param prices the price of each SKU */
  public BillingService(Map<String, String> prices) {
    this.prices = prices;
  }

  public void setPays(boolean pays) {
    this.pays = pays;
  }

  public void install(Application application) {
    this.application = application;
    ComponentName component = new ComponentName("com.android.vending", "BillingService");
    ShadowPackageManager packageManager = Shadows.shadowOf(application.getPackageManager());
    packageManager.addServiceIfNotPresent(component);
    packageManager.addIntentFilterForService(component, new IntentFilter(ACTION));
    Shadows.shadowOf(application)
        .setComponentNameAndServiceForBindServiceForIntent(
            new Intent(ACTION).setPackage("com.android.vending"), component, this);
  }

  @Override
  public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
    // Each detail gives only productId and price; the Play Store's details also carry fields such
    // as type, title and description.
    ArrayList<String> details = new ArrayList<>();
    for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
      if (prices.containsKey(sku)) {
        details.add(new JSONObject(Map.of("productId", sku, "price", prices.get(sku))).toString());
      }
    }
    Bundle reply = new Bundle();
    reply.putInt("RESPONSE_CODE", 0);
    reply.putStringArrayList("DETAILS_LIST", details);
    return reply;
  }

  @Override
  public Bundle getBuyIntent(
      int apiVersion, String packageName, String sku, String type, String developerPayload) {
    Bundle reply = new Bundle();
    // Here a refusal is code 1 with no BUY_INTENT. The Play Store instead returns a BUY_INTENT and
    // reports a cancelled purchase only after its own purchase screen.
    reply.putInt("RESPONSE_CODE", pays ? 0 : 1);
    if (pays) {
      Intent purchase = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
      reply.putParcelable(
          "BUY_INTENT",
          PendingIntent.getActivity(application, 0, purchase, PendingIntent.FLAG_IMMUTABLE));
    }
    return reply;
  }
}
