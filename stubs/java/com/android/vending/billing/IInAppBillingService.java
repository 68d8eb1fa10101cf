// Stand-in for the Play Store's in-app billing service interface (version 3), with only the calls
// IabHelper makes. Written in the shape of an AIDL interface: Stub.asInterface hands back a service
// in this process as it is, and wraps a Binder from another process in a Proxy that sends each call
// as a Parcel to Stub.onTransact. It is not the store's own wire format.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface
{
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService
	{
		static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public Stub()
		{
			attachInterface(this, DESCRIPTOR);
		}

		public static IInAppBillingService asInterface(IBinder obj)
		{
			if (obj == null)
				return null;
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			return local instanceof IInAppBillingService ? (IInAppBillingService) local : new Proxy(obj);
		}

		public IBinder asBinder()
		{
			return this;
		}

		// Each call arrives as the api version, the package name and the call's own arguments in order.
		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
		{
			if (code < FIRST_CALL_TRANSACTION || code > FIRST_CALL_TRANSACTION + 4)
				return super.onTransact(code, data, reply, flags);
			data.enforceInterface(DESCRIPTOR);
			int api = data.readInt();
			String pkg = data.readString();
			Object r;
			switch (code - FIRST_CALL_TRANSACTION)
			{
			case 0: r = isBillingSupported(api, pkg, data.readString()); break;
			case 1: r = getSkuDetails(api, pkg, data.readString(), data.readBundle(getClass().getClassLoader())); break;
			case 2: r = getBuyIntent(api, pkg, data.readString(), data.readString(), data.readString()); break;
			case 3: r = getPurchases(api, pkg, data.readString(), data.readString()); break;
			default: r = consumePurchase(api, pkg, data.readString());
			}
			reply.writeNoException();
			reply.writeValue(r);
			return true;
		}
	}

	class Proxy implements IInAppBillingService
	{
		private final IBinder mRemote;

		Proxy(IBinder remote)
		{
			mRemote = remote;
		}

		public IBinder asBinder()
		{
			return mRemote;
		}

		private Object call(int index, int api, String pkg, Object... args) throws RemoteException
		{
			Parcel data = Parcel.obtain();
			Parcel reply = Parcel.obtain();
			try {
				data.writeInterfaceToken(Stub.DESCRIPTOR);
				data.writeInt(api);
				data.writeString(pkg);
				for (Object a : args)
				{
					if (a instanceof Bundle)
						data.writeBundle((Bundle) a);
					else
						data.writeString((String) a);
				}
				mRemote.transact(Binder.FIRST_CALL_TRANSACTION + index, data, reply, 0);
				reply.readException();
				return reply.readValue(getClass().getClassLoader());
			} finally {
				reply.recycle();
				data.recycle();
			}
		}

		public int isBillingSupported(int api, String pkg, String type) throws RemoteException { return (Integer) call(0, api, pkg, type); }
		public Bundle getSkuDetails(int api, String pkg, String type, Bundle skus) throws RemoteException { return (Bundle) call(1, api, pkg, type, skus); }
		public Bundle getBuyIntent(int api, String pkg, String sku, String type, String payload) throws RemoteException { return (Bundle) call(2, api, pkg, sku, type, payload); }
		public Bundle getPurchases(int api, String pkg, String type, String token) throws RemoteException { return (Bundle) call(3, api, pkg, type, token); }
		public int consumePurchase(int api, String pkg, String token) throws RemoteException { return (Integer) call(4, api, pkg, token); }
	}
}
