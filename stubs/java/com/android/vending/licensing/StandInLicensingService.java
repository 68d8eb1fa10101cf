// Stand-in for the Play Store app's licensing service, which is not here. The licensing library
// binds it (action com.android.vending.licensing.ILicensingService, package com.android.vending);
// the start and the tests bind this in its place. It always refuses: each check is answered
// NOT_LICENSED, unsigned, to the library's listener, after the call returns as a remote answer does.
package com.android.vending.licensing;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

public class StandInLicensingService extends ILicensingService.Stub
{
	public static final int NOT_LICENSED = 0x1;

	@Override
	public void checkLicense(long nonce, String packageName, final ILicenseResultListener listener)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				try
				{
					listener.verifyLicense(NOT_LICENSED, "", "");
				}
				catch (RemoteException e)
				{
					e.printStackTrace();
				}
			}
		});
	}
}
