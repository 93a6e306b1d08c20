/*
 * Stand-in for the in-app billing v3 interface that apps compile in from the Play Store's AIDL
 * file: the calls that IAPManager makes; Stub.asInterface gives a service of this process only.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
  Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
      throws RemoteException;

  Bundle getBuyIntent(
      int apiVersion, String packageName, String sku, String type, String developerPayload)
      throws RemoteException;

  abstract class Stub extends Binder implements IInAppBillingService {
    private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    public static IInAppBillingService asInterface(IBinder binder) {
      IInterface service = binder == null ? null : binder.queryLocalInterface(DESCRIPTOR);
      return service instanceof IInAppBillingService ? (IInAppBillingService) service : null;
    }

    @Override
    public IBinder asBinder() {
      return this;
    }
  }
}
