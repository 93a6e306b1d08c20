package com.chartboost.sdk.Store;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.Libraries.JsonCompare;
import com.chartboost.sdk.Libraries.JsonSchema;
import com.chartboost.sdk.Libraries.JsonUtil;
import com.chartboost.sdk.Libraries.Util;
import com.chartboost.sdk.impl.ApiClient;
import com.chartboost.sdk.impl.ApiError;
import com.chartboost.sdk.impl.ApiRequest;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * CBStore keeps the user's currency balances, loads store views and purchases store items.
 */
public class CBStore {
  /** Request code for in-app purchases. */
  public static final int CBIAPRequestCode = 265076736;

  private static CBStore sharedInstance = null;

  private String appId;
  private String appSignature;

  private Map<String, Set<CBStoreViewCallback>> viewCallbacks;
  private Map<String, JSONArray> cachedViewItems;

  private ApiClient apiClient;
  private StoreCache cache;

  private BalanceManager balanceManager;

  private IAPManager iapManager;
  private boolean initialized = false;

  /* Singleton Helper */

  /**
   * Retrieve the shared instance of CBStore, creating it on first use.
   *
   * @return A singleton instance of the CBStore
   */
  public static synchronized CBStore sharedStore() {
    if (sharedInstance == null) {
      sharedInstance = new CBStore();
    }
    return sharedInstance;
  }

  private CBStore() {
    apiClient = new ApiClient("https://live.chartboost.com", "CBStore");
    apiClient.setEnabled(true);

    final Chartboost chartboost = Chartboost.sharedChartboost();
    // Let the API client do its periodic work every 15 seconds.
    chartboost.getHandler().postDelayed(
        new Runnable() {
          @Override
          public void run() {
            apiClient.tick();
            chartboost.getHandler().postDelayed(this, 15000);
          }
        },
        15000);

    appId = chartboost.getAppID();
    appSignature = chartboost.getAppSignature();

    balanceManager = new BalanceManager(apiClient);

    viewCallbacks = new HashMap<>();
    cachedViewItems = new HashMap<>();

    iapManager = new IAPManager();

    cache = new StoreCache("CBStoreCache");
  }

  /* Lifecycle Callbacks */

  /**
   * ** INTERNAL ONLY ** Starts the IAP manager and fetches the store info the first time.
   *
   * @param activity the current activity
   */
  private void onActivityStart(Activity activity) {
    if (iapManager.isAvailable()) {
      iapManager.onStart(activity);
    }
    if (!initialized) {
      this.fetchStoreInfo();
      initialized = true;
    }
  }

  /**
   * ** INTERNAL ONLY ** Passes an activity result on to the IAP manager.
   *
   * @return true if the IAP manager handled the result
   */
  private boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    if (iapManager.isAvailable()) {
      return iapManager.handleActivityResult(requestCode, resultCode, data);
    }
    return false;
  }

  /**
   * ** INTERNAL ONLY ** Resumes the balance manager.
   *
   * @param activity the current activity
   */
  private void onActivityResume(Activity activity) {
    this.balanceManager.resume();
  }

  /**
   * ** INTERNAL ONLY ** Pauses the balance manager.
   *
   * @param activity the current activity
   */
  private void onActivityPause(Activity activity) {
    this.balanceManager.pause();
  }

  /**
   * ** INTERNAL ONLY ** Releases the IAP manager from the activity.
   *
   * @param activity the current activity
   */
  private void onActivityDestroy(Activity activity) {
    if (this.iapManager.isAvailable()) {
      this.iapManager.onDestroy(activity);
    }
  }

  /* Initialization of BalanceManager and IAPManager */

  /**
   * ** INTERNAL ONLY ** Retrieves the store info from the server, parses it and sets up the balance
   * and iap managers.
   */
  private void fetchStoreInfo() {
    final Chartboost chartboost = Chartboost.sharedChartboost();

    final ApiRequest request = new ApiRequest("/store/info");
    request.setContext(chartboost.getContext());
    request.setCredentials(appId, appSignature);
    request.setResponseSchema(
        JsonSchema.objectOf(
            new JsonSchema.Field[] {
              JsonSchema.field("status", ApiClient.STATUS_OK),
              JsonSchema.field("balances", StoreSchemas.BALANCES),
            }));

    this.cache.fetch(
        "iaps",
        new StoreCache.Loader() {
          @Override
          public void load(final StoreCache.Completion completion) {
            apiClient.send(
                request,
                new ApiClient.Callback() {
                  @Override
                  public void onSuccess(JSONObject object, ApiRequest request) {
                    balanceManager.updateBalances(object.optJSONObject("balances"));
                    JSONArray iaps = object.optJSONArray("iaps");
                    if (iaps != null) {
                      completion.complete(
                          true,
                          JsonUtil.build(new JsonUtil.Entry[] {JsonUtil.entry("iaps", iaps)}));
                    } else {
                      completion.complete(false, null);
                    }
                  }

                  @Override
                  public void onFailure(ApiRequest request, ApiError error) {
                    completion.complete(false, null);
                  }
                });
          }
        },
        new StoreCache.Callback() {
          @Override
          public void onResult(boolean success, JSONObject object) {
            if (success) {
              iapManager.setProducts(object.optJSONArray("iaps"));
              iapManager.refresh(true, false);
            }
          }
        });
  }

  /* Cache a Specific StoreView */

  /**
   * Prefetch a store view from the server and cache its items. Callbacks already subscribed to
   * the view receive the loaded items.
   *
   * @param view a string representing the view whose content is to be fetched
   */
  public void cacheStoreView(final String view) {
    final Chartboost cb = Chartboost.sharedChartboost();
    final ApiRequest request =
        new ApiRequest(String.format(Locale.US, "/store/views/%s/render", view));
    request.put("caching", true);
    request.setContext(cb.getContext());
    request.setCredentials(this.appId, this.appSignature);
    request.setResponseSchema(
        JsonSchema.objectOf(
            new JsonSchema.Field[] {
              JsonSchema.field("status", ApiClient.STATUS_OK),
              JsonSchema.field("items", JsonSchema.arrayOf(StoreSchemas.VIEW_ITEM)),
            }));

    this.cache.fetch(
        "view-" + view,
        new StoreCache.Loader() {
          @Override
          public void load(final StoreCache.Completion completion) {
            apiClient.send(
                request,
                new ApiClient.Callback() {
                  @Override
                  public void onSuccess(JSONObject response, ApiRequest originalRequest) {
                    JSONObject payload =
                        JsonUtil.build(
                            new JsonUtil.Entry[] {
                              JsonUtil.entry("items", response.optJSONArray("items"))
                            });
                    completion.complete(true, payload);
                  }

                  @Override
                  public void onFailure(ApiRequest originalRequest, ApiError error) {
                    completion.complete(false, null);
                  }
                });
          }
        },
        new StoreCache.Callback() {
          @Override
          public void onResult(boolean success, JSONObject object) {
            if (success) {
              updateStoreView(view, object.optJSONArray("items"), CBStoreViewStatus.LOADED);
            }
          }
        });
  }

  /* Subscribe to a Specific StoreView */

  /**
   * Subscribe to a specific view and receive updates to that view.
   *
   * @param view a string representing the view whose content is to be fetched
   * @param callback a callback object to hold references of and receive updates from the store
   */
  public void subscribeToStoreView(String view, CBStoreViewCallback callback) {
    subscribeToStoreView(view, false, callback);
  }

  /**
   * Subscribe to a specific view and receive updates to that view.
   *
   * @param view a string representing the view whose content is to be fetched
   * @param triggersImmediately if true, the callback also receives the cached items of the view
   *     with the status CACHED_CONTENT
   * @param callback a callback object to hold references of and receive updates from the store
   */
  public void subscribeToStoreView(
      final String view, boolean triggersImmediately, final CBStoreViewCallback callback) {
    synchronized (this) {
      if (viewCallbacks.get(view) == null) {
        viewCallbacks.put(view, new HashSet<CBStoreViewCallback>());
      }
      if (callback != null) {
        viewCallbacks.get(view).add(callback);
      }
    }

    // Tell the callback that the view is loading.
    if (callback != null) {
      callback.onStoreViewUpdate(CBStoreViewStatus.LOADING, null, null);
    }

    if (triggersImmediately) {
      cache.fetch(
          "view-" + view,
          new StoreCache.Loader() {
            @Override
            public void load(StoreCache.Completion completion) {
              completion.complete(false, null);
            }
          },
          new StoreCache.Callback() {
            @Override
            public void onResult(boolean success, JSONObject object) {
              if (success) {
                updateStoreView(view, object.optJSONArray("items"), CBStoreViewStatus.CACHED_CONTENT);
              }
            }
          });
    }

    // Render the view.
    final Chartboost cb = Chartboost.sharedChartboost();
    final ApiRequest request =
        new ApiRequest(String.format(Locale.US, "/store/views/%s/render", view));
    request.setContext(cb.getContext());
    request.setCredentials(this.appId, this.appSignature);
    request.setResponseSchema(
        JsonSchema.objectOf(
            new JsonSchema.Field[] {
              JsonSchema.field("status", ApiClient.STATUS_OK),
              JsonSchema.field("items", JsonSchema.arrayOf(StoreSchemas.VIEW_ITEM)),
            }));

    this.cache.fetch(
        "view-" + view,
        new StoreCache.Loader() {
          @Override
          public void load(final StoreCache.Completion completion) {
            apiClient.send(
                request,
                new ApiClient.Callback() {
                  @Override
                  public void onSuccess(JSONObject response, ApiRequest originalRequest) {
                    JSONObject payload =
                        JsonUtil.build(
                            new JsonUtil.Entry[] {
                              JsonUtil.entry("items", response.optJSONArray("items"))
                            });
                    completion.complete(true, payload);
                  }

                  @Override
                  public void onFailure(ApiRequest originalRequest, ApiError error) {
                    completion.complete(false, null);
                  }
                });
          }
        },
        new StoreCache.Callback() {
          @Override
          public void onResult(boolean success, JSONObject object) {
            if (success) {
              updateStoreView(view, object.optJSONArray("items"), CBStoreViewStatus.LOADED);
            } else if (callback != null) {
              callback.onStoreViewUpdate(CBStoreViewStatus.FAILED, null, null);
            }
          }
        });
  }

  /**
   * Unsubscribe this callback from balance updates and from all store views.
   *
   * @param callback a callback assigned to CBStore. This callback could have been previously
   *     subscribed to a store view or to balance updates.
   */
  public synchronized void unsubscribeCallback(CBStoreCallback callback) {
    this.balanceManager.removeCallback(callback);
    Iterator<Map.Entry<String, Set<CBStoreViewCallback>>> it =
        this.viewCallbacks.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<String, Set<CBStoreViewCallback>> entry = it.next();
      Set<CBStoreViewCallback> callbacks = entry.getValue();
      if (callbacks != null && callbacks.contains(callback)) {
        callbacks.remove(callback);
      }
    }
  }

  /** Unsubscribe all callbacks currently subscribed to CBStore */
  public synchronized void unsubscribeAllCallbacks() {
    this.balanceManager.removeAllCallbacks();
    this.viewCallbacks.clear();
  }

  /* Update user balances */

  /**
   * Makes an API call to register a monetization event to "earn" a currency and updates the local
   * balances.
   *
   * @param amount is a double value to be recorded in the user's balances
   * @param currency is any type of currency (e.g. "gold" to track basic user earnings)
   */
  public void earn(double amount, String currency) {
    earn(amount, currency, null);
  }

  /**
   * Makes an API call to register a monetization event to "earn" a currency and updates the local
   * balances.
   *
   * @param amount is a double value to be recorded in the user's balances
   * @param currency is any type of currency (e.g. "gold" to track basic user earnings)
   * @param meta is extra information to be attached to the log
   */
  public void earn(double amount, String currency, Object meta) {
    recordBalanceChange(amount, currency, meta);
  }

  /**
   * Makes an API call to register a monetization event to "spend" a currency and updates the local
   * balances.
   *
   * @param amount is a double value to be recorded in the user's balances
   * @param currency is any type of currency (e.g. "gold" to track basic user earnings)
   */
  public void spend(double amount, String currency) {
    spend(amount, currency, null);
  }

  /**
   * Makes an API call to register a monetization event to "spend" a currency and updates the local
   * balances.
   *
   * @param amount is a double value to be recorded in the user's balances
   * @param currency is any type of currency (e.g. "gold" to track basic user earnings)
   * @param meta is extra information to be attached to the log
   */
  public void spend(double amount, String currency, Object meta) {
    recordBalanceChange(amount * -1, currency, meta);
  }

  protected ItemPurchaser createItemPurchaser(
      JSONObject item, boolean safely, CBStorePurchaseCallback callback) {
    return new ItemPurchaser(item, safely, callback);
  }

  /**
   * Make an item purchase from a CBStore item. Note: if the CBStore item has an IAP transaction
   * associated with it, any IAP failure will result in the entire item purchase failing.
   *
   * @param item item is a JSONObject containing item information from the returned view fetch
   * @param safely if true, the purchase is confirmed by the server before the callback is called;
   *     otherwise the local balances are updated and the callback is called right away
   * @param callback to call with the item purchase completed with the newly purchased item
   *     information
   */
  public void purchaseItem(
      final JSONObject item, boolean safely, final CBStorePurchaseCallback callback) {
    if (item.optString("purchase").equals("currency")) {
      JSONObject balances = this.balanceManager.getBalances();
      String currency = item.optString("currency", null);
      if (currency != null) {
        double balance = balances.optDouble(currency, 0.0d);
        double amount = item.optDouble("amount", 0);
        if (balance - amount < 0) {
          if (callback != null) {
            callback.onPurchaseUpdate(CBStorePurchaseStatus.INSUFFICIENT_FUNDS, null);
          }
          return;
        }
      }
    }

    final ItemPurchaser purchaser = createItemPurchaser(item, safely, callback);

    if (item.opt("iap") == null) {
      purchaser.completePurchase(null);
    } else {
      iapManager.prepare(false);
      iapManager.purchase(
          item,
          new IAPManager.PurchaseCallback() {
            @Override
            public void onPurchaseFinished(boolean success, JSONObject receipt) {
              if (success) {
                purchaser.completePurchase(receipt);
              } else {
                if (callback != null) {
                  callback.onPurchaseUpdate(CBStorePurchaseStatus.IAP_UNSUCCESSFUL, null);
                }
              }
            }
          });
    }
  }

  /* Subscribe to CBStore Updates */

  /** Common type of all CBStore callbacks. */
  public interface CBStoreCallback {}

  /**
   * Receives updates of a store view:
   *
   * <ul>
   *   <li>CBStoreViewStatus.LOADING: the view is being fetched
   *   <li>CBStoreViewStatus.LOADED: the view items were loaded
   *   <li>CBStoreViewStatus.FAILED: fetching the view items failed
   * </ul>
   */
  public interface CBStoreViewCallback extends CBStoreCallback {
    void onStoreViewUpdate(CBStoreViewStatus status, JSONArray items, String message);
  }

  /**
   * Receives the result of an item purchase:
   *
   * <ul>
   *   <li>CBStorePurchaseStatus.SUCCESSFUL: after a successful purchase of an item
   *   <li>CBStorePurchaseStatus.UNSUCCESSFUL: if a purchase fails
   *   <li>CBStorePurchaseStatus.INSUFFICIENT_FUNDS: if the user's balance is too low for the
   *       purchase
   *   <li>CBStorePurchaseStatus.IAP_UNSUCCESSFUL: if the in-app purchase fails
   * </ul>
   */
  public interface CBStorePurchaseCallback extends CBStoreCallback {
    void onPurchaseUpdate(CBStorePurchaseStatus status, JSONObject item);
  }

  /** Receives the user's balances whenever they are updated. */
  public interface CBStoreBalancesCallback extends CBStoreCallback {
    void onBalancesUpdate(JSONObject newBalances);
  }

  /* Subscribe to balance updates */

  /**
   * Subscribe to every balance update via a callback.
   *
   * @param callback to call with the updated balances
   */
  public void subscribeToBalances(CBStoreBalancesCallback callback) {
    this.balanceManager.addCallback(callback);
  }

  /**
   * Retrieving the IAP request code used by the Chartboost SDK.
   *
   * @return the request code for IAP transaction
   */
  public int getIAPRequestCode() {
    return this.iapManager.requestCode;
  }

  /**
   * Set the IAP request code to be used by the Chartboost SDK.
   *
   * @param iapRequestCode the request code for IAP transaction
   */
  public void setIAPRequestCode(int iapRequestCode) {
    if (iapRequestCode < 0) {
      throw new IllegalArgumentException("iapRequestCode must be >= 0");
    }
    this.iapManager.requestCode = iapRequestCode;
  }

  /**
   * ** INTERNAL ONLY ** Takes a monetization event and assembles it to be sent. Pairs with a meta
   * data.
   *
   * @param amount the delta to be logged into the balance change; positive earns, otherwise spends.
   * @param currency is any type of currency (e.g. "gold" to track basic user earnings).
   * @param meta is extra information to be attached to the log.
   */
  private void recordBalanceChange(double amount, String currency, Object meta) {
    double positiveAmount = Math.abs(amount);
    String endpoint = String.format("/store/accounts/%s/%s", currency, amount > 0 ? "earn" : "spend");

    ApiRequest request = new ApiRequest(endpoint);
    request.put("amount", positiveAmount);
    if (meta != null) {
      request.put("meta", JsonUtil.toJson(meta));
    }

    Chartboost cb = Chartboost.sharedChartboost();
    request.setContext(cb.getContext());
    request.setCredentials(cb.getAppID(), cb.getAppSignature());

    JSONObject payload =
        JsonUtil.build(new JsonUtil.Entry[] {JsonUtil.entry(currency, amount)});
    this.balanceManager.applyTransaction(request, payload);
  }

  /* Store View Management */

  public enum CBStoreViewStatus {
    /**
     * Store view is currently loading.
     */
    LOADING,

    /**
     * Store view has been loaded.
     */
    LOADED,

    /**
     * Store view has been refreshed and the content has changed
     */
    CHANGED,

    /**
     * Store view failed to load.
     */
    FAILED,

    /**
     * Store view has loaded from a cached response.
     */
    CACHED_CONTENT,
  }

  public enum CBStorePurchaseStatus {
    UNSUCCESSFUL, // The purchase request failed
    SUCCESSFUL,
    INSUFFICIENT_FUNDS,
    IAP_UNSUCCESSFUL // The in-app purchase failed
  }

  private void updateStoreView(String view, JSONArray newItems, CBStoreViewStatus status) {
    // Copy each item and tag it with its view
    JSONArray updatedItems = new JSONArray();
    for (int index = 0; index < newItems.length(); index++) {
      try {
        JSONObject item = newItems.getJSONObject(index);
        JSONObject newItem = new JSONObject(item.toString());
        newItem.put("view", view);
        updatedItems.put(newItem);
      } catch (JSONException exception) {
        // Nothing to report here.
      }
    }

    if (status != CBStoreViewStatus.CHANGED
        || !JsonCompare.equal(cachedViewItems.get(view), updatedItems)) {
      cachedViewItems.put(view, updatedItems);
    } else {
      return;
    }

    // Get copy of callbacks that are referencing this view
    Set<CBStoreViewCallback> callbacksCopy;
    synchronized (this) {
      Set<CBStoreViewCallback> callbacksRef = viewCallbacks.get(view);
      if (callbacksRef == null) {
        return;
      }

      callbacksCopy = new HashSet<>(callbacksRef);
    }

    for (CBStoreViewCallback callback : callbacksCopy) {
      callback.onStoreViewUpdate(status, updatedItems, null);
    }
  }

  /**
   * Retrieve the localized price for a certain item.
   *
   * @param item a store item JSONObject that contains iap information
   * @return the localized price, "--" if it is not known, or null if the item has no iap
   *     information
   */
  public String getLocalizedPrice(JSONObject item) {
    JSONObject iap = item.optJSONObject("iap");
    if (iap == null) {
      Log.w(
          "Chartboost Store Manager",
          "Warning, could not read the in-app billing information from the item JSON passed.");
      return null;
    }

    final String iapId = iap.optString("iap_id");
    final JSONObject localIap = iapManager.getProduct(iapId);
    final Util.Holder priceHolder =
        new Util.Holder(localIap != null ? localIap.optString("localPrice", null) : null);

    String cacheKey = String.format(Locale.US, "localized-price-%s", iapId);
    this.cache.fetch(
        cacheKey,
        new StoreCache.Loader() {
          @Override
          public void load(StoreCache.Completion completion) {
            if (priceHolder.get() == null) {
              completion.complete(false, null);
            } else {
              completion.complete(
                  true,
                  JsonUtil.build(
                      new JsonUtil.Entry[] {JsonUtil.entry("price", priceHolder.get())}));
            }
          }
        },
        new StoreCache.Callback() {
          @Override
          public void onResult(boolean success, JSONObject object) {
            if (success) {
              priceHolder.set(object.optString("price"));
            }
          }
        });

    return priceHolder.get() == null ? "--" : priceHolder.get();
  }

  /* Item Purchaser */

  protected class ItemPurchaser {
    private JSONObject item;
    private boolean safely;
    private CBStorePurchaseCallback callback;

    private ItemPurchaser(JSONObject item, boolean safely, CBStorePurchaseCallback callback) {
      this.item = item;
      this.safely = safely;
      this.callback = callback;
    }

    protected void completePurchase(JSONObject receipt) {
      final Chartboost cb = Chartboost.sharedChartboost();

      String endpoint = String.format(Locale.US, "/store/items/%s/purchase", item.optString("id"));
      ApiRequest request = new ApiRequest(endpoint);
      request.put("item", item);
      request.put("safely", safely);
      request.setContext(cb.getContext());

      if (receipt != null) {
        request.put("receipt", receipt);
      }

      request.setCredentials(CBStore.this.appId, CBStore.this.appSignature);
      request.setResponseSchema(
          JsonSchema.objectOf(
              new JsonSchema.Field[] {
                JsonSchema.field(
                    "status",
                    JsonSchema.anyOf(
                        new JsonSchema.Rule[] {JsonSchema.oneOf(402, 403), ApiClient.STATUS_OK})),
                JsonSchema.field("message", JsonSchema.optional(JsonSchema.anyValue())),
                JsonSchema.field("item", JsonSchema.optional(StoreSchemas.PURCHASED_ITEM)),
                JsonSchema.field("balances", JsonSchema.optional(StoreSchemas.BALANCES)),
              }));

      if (safely) {
        CBStore.this.apiClient.send(
            request,
            new ApiClient.Callback() {
              @Override
              public void onSuccess(JSONObject response, ApiRequest originalRequest) {
                if (response.optInt("status", 0) == 402) {
                  if (callback != null) {
                    callback.onPurchaseUpdate(CBStorePurchaseStatus.INSUFFICIENT_FUNDS, null);
                  }
                } else if (response.optInt("status", 0) == 403) {
                  if (callback != null) {
                    callback.onPurchaseUpdate(CBStorePurchaseStatus.IAP_UNSUCCESSFUL, null);
                  }
                } else {
                  balanceManager.updateBalances(response.optJSONObject("balances"));
                  if (response.optString("view", null) != null) {
                    updateStoreView(
                        item.optString("view"),
                        response.optJSONArray("view"),
                        CBStoreViewStatus.CHANGED);
                  }
                  if (callback != null) {
                    callback.onPurchaseUpdate(
                        CBStorePurchaseStatus.SUCCESSFUL, response.optJSONObject("item"));
                  }
                }
              }

              @Override
              public void onFailure(ApiRequest originalRequest, ApiError error) {
                if (callback != null) {
                  callback.onPurchaseUpdate(CBStorePurchaseStatus.UNSUCCESSFUL, null);
                }
              }
            });
      } else {
        JSONObject updateBalances = new JSONObject();

        String currency = item.optString("currency", null);
        if (item.optString("purchase").equals("currency") && currency != null) {
          try {
            updateBalances.put(currency, item.optDouble("amount", 0) * -1);
          } catch (JSONException ignored) {
          }
        }

        if (item.optString("reward").equals("currency")) {
          String rewardCurrency = item.optString("reward_currency", null);
          try {
            if (rewardCurrency.equals(currency)) {
              updateBalances.put(
                  rewardCurrency,
                  (item.optDouble("reward_amount", 0) + (item.optDouble("amount", 0) * -1)));
            } else {
              updateBalances.put(rewardCurrency, item.optDouble("reward_amount", 0));
            }
          } catch (JSONException ignored) {
          }
        }

        balanceManager.applyTransaction(request, updateBalances);
        if (callback != null) {
          callback.onPurchaseUpdate(CBStorePurchaseStatus.SUCCESSFUL, item);
        }
      }
    }
  }

  /* Retrieve host activity */

  /**
   * Get the Chartboost host activity, read by reflection.
   *
   * @return the host activity, or null if it could not be read
   */
  protected Activity getActivity() {
    Activity activity = null;
    try {
      Method method = Chartboost.class.getDeclaredMethod("getHostActivity");
      method.setAccessible(true);
      activity = (Activity) method.invoke(Chartboost.sharedChartboost());
    } catch (Exception e) {
      Util.handleException(e);
    }
    return activity;
  }
}
