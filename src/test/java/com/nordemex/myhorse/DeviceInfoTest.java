/*
 * Robolectric tests for device queries the game makes: language, country and currency from the
 * default Locale, a network status code from the active connection, and the device id
 * NetReachability gives before and after one is saved.
 */
package com.nordemex.myhorse;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.provider.Settings;

import com.nordemex.myhorse.Localization.LocaleInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest
{
	@Test
	public void localeInfoGivesLanguageCountryAndCurrency()
	{
		// With Locale.UK as the default, language, country and currency are expected as en, GB and
		// GBP.
		Locale.setDefault(Locale.UK);
		assertEquals("en GB GBP", LocaleInfo.GetDefaultLanguage() + " " + LocaleInfo.GetCountryCode() + " " + LocaleInfo.GetCurrencyCode());
	}

	@Test
	public void currencyIsEmptyForRegionOrLanguageWithNoCurrency()
	{
		String codes = "";
		// A numeric region, a language with no region and a region with no currency; each one is
		// expected to give an empty currency code instead of throwing.
		for (String tag : new String[] { "es-419", "fr", "und-AQ" })
		{
			Locale.setDefault(Locale.forLanguageTag(tag));
			codes += "[" + LocaleInfo.GetCurrencyCode() + "]";
		}
		assertEquals("[][][]", codes);
	}

	@Test
	public void netStatusIsOneOnWifiTwoOnMobileElseZero()
	{
		NetReachability.mContext = RuntimeEnvironment.getApplication();
		ShadowConnectivityManager cm = shadowOf((ConnectivityManager) NetReachability.mContext.getSystemService(Context.CONNECTIVITY_SERVICE));
		String status = "";
		// Expected digits in order: connected Wi-Fi gives 1, a mobile network still connecting
		// gives 2, and a disconnected network, Ethernet and no network all give 0.
		for (NetworkInfo net : new NetworkInfo[] {
				network(State.CONNECTED, ConnectivityManager.TYPE_WIFI),
				network(State.CONNECTING, ConnectivityManager.TYPE_MOBILE),
				network(State.DISCONNECTED, ConnectivityManager.TYPE_WIFI),
				network(State.CONNECTED, ConnectivityManager.TYPE_ETHERNET), null })
		{
			cm.setActiveNetworkInfo(net);
			status += NetReachability.GetNetStatus();
		}
		assertEquals("12000", status);
	}

	private static NetworkInfo network(State state, int type)
	{
		// DetailedState has constants named CONNECTED, CONNECTING and DISCONNECTED, so valueOf
		// works for each state used above.
		return ShadowNetworkInfo.newInstance(DetailedState.valueOf(state.name()), type, 0, true, state);
	}

	@Test
	public void mfDeviceIdIsAndroidIdUntilSavedThenTheFirstSavedId()
	{
		NetReachability.mContext = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(NetReachability.mContext.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		// Before any id is saved, the ANDROID_ID setting is returned.
		assertEquals("a1b2c3", NetReachability.GetMfDeviceId());

		// The second save is expected to leave the first saved id in place.
		NetReachability.SaveMfDeviceId("mf-first");
		NetReachability.SaveMfDeviceId("mf-second");
		assertEquals("mf-first", NetReachability.GetMfDeviceId());
	}
}
