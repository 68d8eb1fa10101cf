/*
 * WebView subclass whose only constructor passes the context straight through.
 */
package com.nordemex.myhorse.Social;

import android.content.Context;
import android.webkit.WebView;

public class MfWebView extends WebView 
{
	public MfWebView(Context context) 
	{
		super(context);
	}
}
