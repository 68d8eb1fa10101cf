/*
 * Empty WebViewClient subclass that adds no behaviour of its own.
 */
package com.nordemex.myhorse.Social;

import android.webkit.WebViewClient;

public class MfWebPopupController extends WebViewClient 
{
}
