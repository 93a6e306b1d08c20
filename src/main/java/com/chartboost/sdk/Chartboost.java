/*
 * A lazily created singleton holds the app id, signature, application context and current host
 * Activity, and forwards each Activity lifecycle call by reflection to the CBStore method of the
 * matching name. onCreate has to run first, because the getters return null until it stores the
 * credentials and context. Its main-thread Handler is where ApiClient delivers request callbacks.
 */
package com.chartboost.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.chartboost.sdk.Libraries.Util;
import com.chartboost.sdk.Store.CBStore;

import java.lang.reflect.Method;

/** The SDK's main class: an app calls each lifecycle method from its Activity's of that name. */
public class Chartboost {
  private static Chartboost sharedInstance = null;

  /**
   * Tied to the main Looper, so every Runnable posted here runs on the UI thread.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private String appId;
  private String appSignature;
  private Context context;
  private Activity hostActivity;

  public static synchronized Chartboost sharedChartboost() {
    if (sharedInstance == null) {
      sharedInstance = new Chartboost();
    }
    return sharedInstance;
  }

  private Chartboost() {}

  public void onCreate(Activity activity, String appId, String appSignature) {
    this.appId = appId;
    this.appSignature = appSignature;
    // The application context outlives the Activity, so getContext stays valid after a destroy.
    this.context = activity.getApplicationContext();
    this.hostActivity = activity;
  }

  public void onStart(Activity activity) {
    hostActivity = activity;
    callStore("onActivityStart", activity);
  }

  public void onResume(Activity activity) {
    hostActivity = activity;
    callStore("onActivityResume", activity);
  }

  public void onPause(Activity activity) {
    hostActivity = activity;
    callStore("onActivityPause", activity);
  }

  public void onDestroy(Activity activity) {
    // Cleared before the store is told, so the host Activity reads as null during
    // onActivityDestroy.
    hostActivity = null;
    callStore("onActivityDestroy", activity);
  }

  public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    // A null from callStore, when no method matched or the call threw, counts as false.
    return Boolean.TRUE.equals(callStore("onActivityResult", requestCode, resultCode, data));
  }

  /** ** INTERNAL ONLY ** Calls the private CBStore method of that name. */
  private Object callStore(String name, Object... args) {
    // Only the name is matched, and the first declared method with it is invoked, so the arguments
    // must fit its parameters. Any exception, including one thrown inside the method, is logged
    // and gives null.
    try {
      for (Method method : CBStore.class.getDeclaredMethods()) {
        if (method.getName().equals(name)) {
          method.setAccessible(true);
          return method.invoke(CBStore.sharedStore(), args);
        }
      }
    } catch (Exception e) {
      Util.handleException(e);
    }
    return null;
  }

  public Handler getHandler() {
    return handler;
  }

  public String getAppID() {
    return appId;
  }

  public String getAppSignature() {
    return appSignature;
  }

  public Context getContext() {
    return context;
  }

  /** ** INTERNAL ONLY ** Read by CBStore.getActivity. */
  private Activity getHostActivity() {
    return hostActivity;
  }
}
