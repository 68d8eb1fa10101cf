/*
 * Connects game calls to Android sharing, the app store, the browser and an in-game web popup, all
 * through the single activity held in MyHorseAndroidActivity.gGlobalActivity. The share methods
 * build ACTION_SEND intents and pass them to a system chooser. ShareInternal first turns an image
 * path into a JPEG in external storage, then pins the intent to an installed app whose package
 * name contains one of the caller's keywords. The popup is built lazily by GetWebView and kept in
 * static fields, which OpenWebPopup, OpenWebPopupWithHtml and DismissWebPopUp change on the UI
 * thread. Link taps in the popup reach MyHorseLib.HandleGameURL, either directly or through
 * mHandler for image links.
 */
package com.nordemex.myhorse.Social;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nordemex.myhorse.MyHorseAndroidActivity;
import com.nordemex.myhorse.MyHorseLib;
import com.nordemex.myhorse.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MFSocial
{
	/**
	 * Queries the activities that accept a plain-text ACTION_SEND and returns the package of the
	 * first one whose package or activity name contains "face" after lower-casing. Returns an
	 * empty string when nothing matches.
	 */
	public static String GetFacebookPackage()
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		List<ResolveInfo> resInfo = MyHorseAndroidActivity.gGlobalActivity.getPackageManager().queryIntentActivities(intent, 0);
	    if (!resInfo.isEmpty())
	    {
	        for (ResolveInfo info : resInfo)
	        {
	        	if (info.activityInfo.packageName.toLowerCase().contains("face") || info.activityInfo.name.toLowerCase().contains("face") )
                {
	        		return info.activityInfo.packageName;
	        	}
	        }
	    }
	    return "";
	}

	/**
	 * True when GetFacebookPackage found a match, because it signals no match with the empty
	 * string.
	 */
	public static boolean HasFacebook()
	{
		return GetFacebookPackage().equalsIgnoreCase("") == false;
	}

	/**
	 * Re-encodes the image as a JPEG in external storage. Returns null for a null or empty path,
	 * an image that cannot be decoded, or when the output file cannot be written.
	 */
	public static Uri JpgUriFromBmpFileName (String bmpFileName)
	{
		Uri attachment = null;

		if (bmpFileName != null && bmpFileName.length() > 0)
		{
			try
			{
				// The name holds the date, the 12-hour hour, the minute and an AM/PM marker, so
				// repeated calls within one minute produce the same file name.
				String timeStamp = new SimpleDateFormat("yyyy.MM.dd.h.ma").format(new Date()); 
				String folderPath = Environment.getExternalStorageDirectory().getAbsolutePath();
				File jpgFile = new File(folderPath + "/MyHorse-" + timeStamp + ".jpg");
				FileOutputStream out = new FileOutputStream(jpgFile);
			
				Bitmap bmp = BitmapFactory.decodeFile(bmpFileName);
				// A missing or undecodable image gives no attachment.
				if (bmp != null)
				{
					// Quality 100 is the highest JPEG setting, and the attachment is a file-scheme
					// URI for the new file.
					bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
					attachment = Uri.fromFile(jpgFile);
				}
				out.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		return attachment;
	}
	
	/**
	 * Shares the subject, text and optional image through a chooser, preselecting an app whose
	 * lower-cased package name contains one of serviceKeywords. Keywords are compared as given, so
	 * they must be lower case to match. Returns without sharing when the activity lacks window
	 * focus.
	 */
	protected static void ShareInternal(String[] serviceKeywords, String subject, String text, String imagePath)
	{
		Log.e("[MF_LOG_JAVA]", "Share2(" + (null == subject ? "null" : subject) + ", " + (null == text ? "null" : text) + ", " + (null == imagePath ? "null" : imagePath));
		
		if (!MyHorseAndroidActivity.gGlobalActivity.hasWindowFocus())
		{
			Log.e("[MF_LOG_JAVA]", "Doesn't have focus");
			return;
		}
		// Retrieve imagePath attachment
		Uri attachment = JpgUriFromBmpFileName(imagePath);
		// The type becomes image/jpeg only when conversion produced a URI. Otherwise the image is
		// dropped and only text is sent.
		String mimeString = "text/plain";
		
		if (attachment != null)
			mimeString = "image/jpeg";
		
		Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Text type is used only for the query. The real MIME type and extras are applied after it,
        // whether or not a package matches.
        intent.setType("text/plain");

        PackageManager pm = MyHorseAndroidActivity.gGlobalActivity.getPackageManager();
        List<ResolveInfo> preferredApps = pm.queryIntentActivities(intent, 0);

        intent.setType(mimeString);
        if (attachment != null)
        {
        	intent.putExtra(android.content.Intent.EXTRA_STREAM, attachment);
        }
        if (subject != null)
        {
        	intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        }
        if (text != null)
        {
        	intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
        }

        // Every candidate is logged. The outer loop keeps running after a match, but the inner
        // loop's getPackage() == null condition stops any later app from replacing the first.
        for (ResolveInfo anApp : preferredApps)
        {
            String packageName = anApp.activityInfo.packageName;
            
            Log.e("[MF_LOG_JAVA]", "name: " + anApp.activityInfo.name);
            Log.e("[MF_LOG_JAVA]", "packageName: " + packageName);

            // The first matching app in query order is chosen.
            for (int ii = 0; ii < serviceKeywords.length && intent.getPackage() == null; ++ii)
            {
				// Example: with keywords {"android.gm"}, a package named com.example.android.gm
				// matches, and the break ends the keyword checks for that app.
				if (packageName.toLowerCase().contains(serviceKeywords[ii]))
				{
	                intent.setPackage(packageName);
	                Log.e("[MF_LOG_JAVA]", "intentList.add: " + packageName);
	                break;
				}
            }
        }

        Log.e("[MF_LOG_JAVA]", "firstChoice: " + intent.getPackage());
        
        // When a package was set, the chooser resolves only within that package. With no match, it
        // lists every ACTION_SEND handler for the MIME type.
        Intent openInChooser = Intent.createChooser(intent, "Select Service");

        MyHorseAndroidActivity.gGlobalActivity.startActivity(openInChooser);
	}

	/**
	 * Picks a mail app by package-name substring and preselects the first match in query order.
	 */
	public static void ShareEmail(String subject, String message, String attachmentPath)
	{
        final String[] keywords = { "android.email", "amazon.email", "android.gm" };
		ShareInternal(keywords, subject, message, attachmentPath);
	}

	/**
	 * Delegates entirely to FacebookInterface.UploadPhoto, with no chooser and no focus check.
	 */
	public static void ShareImageOnFacebook(String attachmentPath)
	{
		FacebookInterface.UploadPhoto(attachmentPath);
	}
	
	/**
	 * Uses the same chooser flow as ShareInternal, but with no keyword filter, no subject and no
	 * image.
	 */
	public static void ShareMessageWithAllIntents(String text)
	{
		if (!MyHorseAndroidActivity.gGlobalActivity.hasWindowFocus())
		{
			Log.e("[MF_LOG_JAVA]", "Doesn't have focus");
			return;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        intent.setType("text/plain");
        if (text != null)
        {
        	intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
        }

        Intent openInChooser = Intent.createChooser(intent, "Select Service");
        MyHorseAndroidActivity.gGlobalActivity.startActivity(openInChooser);
	}

	/**
	 * Opens the tweet intent URL in whatever handles ACTION_VIEW for it. text must not be null,
	 * because URLEncoder.encode rejects null. The catch covers only the encoding name, and UTF-8
	 * is always supported by Java.
	 */
	public static void ShareTwitter(String text)
	{
		try
		{
			// Encoding turns spaces into plus signs, so "my horse" is sent as my+horse.
			String url = "https://twitter.com/intent/tweet?source=webclient&text=" + URLEncoder.encode(text, "UTF-8");
			
			Intent shareIntent = new Intent(Intent.ACTION_VIEW);
			Uri data = Uri.parse(url);

			shareIntent.setData(data);
			MyHorseAndroidActivity.gGlobalActivity.startActivity(shareIntent);
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens this package's store listing. It uses a web store page when gbAmazonBuild is set and a
	 * market-scheme search by package name otherwise. NEW_TASK starts the store in its own task.
	 */
	public static void RateApp()
	{
		Log.e("[MF_LOG_JAVA]", "E RateApp");
		Uri uri = MyHorseAndroidActivity.gbAmazonBuild ? 
				Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.nordemex.myhorse")
				: Uri.parse("market://search?q=pname:com.nordemex.myhorse");

		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		MyHorseAndroidActivity.gGlobalActivity.startActivity(goToMarket);

		Log.e("[MF_LOG_JAVA]", "X RateApp");
	}
	
	/**
	 * Hands url to whichever app handles ACTION_VIEW for it. If no app handles the scheme,
	 * startActivity throws ActivityNotFoundException.
	 */
	public static void OpenWebPage(String url)
	{
		Log.e("[MF_LOG_JAVA]", "E OpenWebPage");
		Uri uri = Uri.parse(url);

		Intent webPage = new Intent(Intent.ACTION_VIEW, uri);
		webPage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		MyHorseAndroidActivity.gGlobalActivity.startActivity(webPage);

		Log.e("[MF_LOG_JAVA]", "X OpenWebPage");
	}
	
	private static MfWebPopupController gpWebController;
	/**
	 * Created once by GetWebView; both popup open methods load content into it.
	 */
	private static WebView gpWebView;
	/**
	 * Root of the popup, holding the web view and the close button. It stays null until GetWebView
	 * runs, and the other popup methods rely on it being set.
	 */
	private static RelativeLayout gWebLayout;
	
	/**
	 * Builds the popup once, hidden, and reuses it. It is shown only when a page finishes
	 * loading. Must be called before OpenWebPopup or OpenWebPopupWithHtml, which use
	 * gpWebView and gWebLayout.
	 */
	public static RelativeLayout GetWebView()
	{
		if (null == gWebLayout)
		{
			gWebLayout = new RelativeLayout(MyHorseAndroidActivity.gGlobalActivity);

			// The fixed id lets the close button's ALIGN_TOP and ALIGN_RIGHT rules refer to this
			// view.
			gpWebView = new MfWebView(MyHorseAndroidActivity.gGlobalActivity);
			gpWebView.setId(1245);
			
			gpWebView.setOnTouchListener(new View.OnTouchListener()
			{
			    // Returning true consumes the release, so the web view never receives that
			    // ACTION_UP. Other actions return false and reach the web view for scrolling.
			    @Override
			    public boolean onTouch(View v, MotionEvent event)
			    {
			    	// Only react to ACTION_UP
			        if (null != event && event.getAction() != MotionEvent.ACTION_UP)
			        	return false;

			        WebView webView = (WebView)v;
			    	WebView.HitTestResult result = webView.getHitTestResult();
			    	if (null == result)
			    		return false;

			    	// For the three anchor types, getExtra goes straight to HandleGameURL. Any
			    	// other hit type, such as plain text, is consumed with no action.
			    	switch(result.getType())
			    	{
				    	case WebView.HitTestResult.IMAGE_ANCHOR_TYPE :
				    	{
							Log.e("[MF_LOG_JAVA]", "Link Clicked: " + result.getExtra());
				    		MyHorseLib.HandleGameURL(result.getExtra());
				    	}
				    	break;
				    	
				    	case WebView.HitTestResult.SRC_ANCHOR_TYPE :
				    	{
							Log.e("[MF_LOG_JAVA]", "Link Clicked: " + result.getExtra());
				    		MyHorseLib.HandleGameURL(result.getExtra());
				    	}
				    	break;
				    	
				    	case WebView.HitTestResult.ANCHOR_TYPE :
				    	{
							Log.e("[MF_LOG_JAVA]", "Link Clicked: " + result.getExtra());
				    		MyHorseLib.HandleGameURL(result.getExtra());
				    	}
				    	break;

				    	// For an image inside a link, getExtra gives the image source rather than
				    	// the link, so the href is requested instead.
				    	case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE :
				    	{
				    		// The link target is delivered asynchronously to mHandler
				    		Message msg = mHandler.obtainMessage();
				    		gpWebView.requestFocusNodeHref(msg);
							Log.e("[MF_LOG_JAVA]", "Link Clicked - SRC_IMAGE_ANCHOR_TYPE");
				    	}
				    	break;
			    	}
		        	
			        return true;
			    }
			});

			gpWebView.setWebViewClient
			(
				new WebViewClient() 
				{
					@Override
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
					{
						Log.e("[MF_LOG_JAVA]", "WebView error: " + description);
						Log.e("[MF_LOG_JAVA]", "WebView error failingUrl: " + failingUrl);
					}
					@Override
					public void onPageFinished(WebView view, String url)
					{
						Log.e("[MF_LOG_JAVA]", "WebView finished loading url: " + url);
						super.onPageFinished(view, url);
						// Only show web view once the page has finished loading
						gWebLayout.setVisibility(View.VISIBLE);
					}
				}
			);

			// JavaScript stays off. The wide viewport with overview mode scales the page to fit
			// the view width.
			gpWebView.getSettings().setJavaScriptEnabled(false);
			gpWebView.getSettings().setUseWideViewPort(true);
			gpWebView.getSettings().setLoadWithOverviewMode(true);
			gpWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			gpWebView.setVerticalScrollBarEnabled(false);
			gpWebView.setHorizontalScrollBarEnabled(false);
			
		    Display display = MyHorseAndroidActivity.gGlobalActivity.getWindowManager().getDefaultDisplay();
		    Point size = new Point();
		    display.getSize(size);
			
		    // On a 1080-pixel-tall display, targetMinWidth is 1440.
		    int screenWidth = size.x, screenHeight = size.y;
		    // 4:3 area sized from the screen height
		    int targetMinWidth = screenHeight * 4 / 3;
		    			
			RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(targetMinWidth, screenHeight);
			layout.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			
			gpWebView.setLayoutParams(layout);

			// Add the X to close button
			ImageButton close = new ImageButton(MyHorseAndroidActivity.gGlobalActivity);
			close.setId(123456);
			// The close button is a fixed 100 by 100 pixels, regardless of screen density.
			RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(100, 100);
			// place the button on the top right of the web view
			closeParams.addRule(RelativeLayout.ALIGN_TOP, gpWebView.getId());
			closeParams.addRule(RelativeLayout.ALIGN_RIGHT, gpWebView.getId());
			
			close.setLayoutParams(closeParams);
			close.setScaleType(ImageView.ScaleType.FIT_CENTER);
			close.setBackgroundResource(R.drawable.x_close);
			close.setOnClickListener
			(
				new android.view.View.OnClickListener() 
				{
					public void onClick(View v) 
					{
						// Dismiss the web view
						MFSocial.DismissWebPopUp();
					}
				}
			);
			
			gWebLayout.addView(gpWebView);
			gWebLayout.addView(close);
			// Later calls leave an open popup open, so the back button can find and dismiss it.
			gWebLayout.setVisibility(View.GONE);
		}
		
		return gWebLayout;
	}
	
	/**
	 * Runs on the UI thread, where WebView calls must happen, and requires GetWebView to have run
	 * first. Clearing the cache forces a fresh fetch, and the layout becomes visible only from
	 * onPageFinished.
	 */
	public static void OpenWebPopup(final String url)
	{
		Log.e("[MF_LOG_JAVA]", "E OpenWebPopup:" + url);

		Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				gpWebView.clearCache(true);
				gpWebView.loadUrl(url);
			}
		};
		
		MyHorseAndroidActivity.gGlobalActivity.runOnUiThread(r);

		Log.e("[MF_LOG_JAVA]", "X OpenWebPopup");
	}
	
	/**
	 * Unlike OpenWebPopup, shows the layout at once instead of waiting for onPageFinished, which
	 * also sets it visible.
	 */
	public static void OpenWebPopupWithHtml(final String html)
	{
		Log.e("[MF_LOG_JAVA]", "E OpenWebPopupWithHtml");
		
		Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				gpWebView.loadData(html, "text/html", null);
				
				gWebLayout.setVisibility(View.VISIBLE);
			}
		};
		
		MyHorseAndroidActivity.gGlobalActivity.runOnUiThread(r);

		Log.e("[MF_LOG_JAVA]", "X OpenWebPopupWithHtml");
	}

	/**
	 * Hides the layout on the UI thread but notifies MyHorseLib on the calling thread. The
	 * notification can therefore arrive before the popup is actually hidden.
	 */
	public static void DismissWebPopUp()
	{
		Log.e("[MF_LOG_JAVA]", "E DismissWebPopUp");
		
		Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				gWebLayout.setVisibility(View.GONE);
			}
		};
		MyHorseAndroidActivity.gGlobalActivity.runOnUiThread(r);
		MyHorseLib.DismissedWebPopup();

		Log.e("[MF_LOG_JAVA]", "X DismissWebPopUp");
	}
	
	/**
	 * Receives the href from requestFocusNodeHref under the bundle key "url" and passes on only
	 * the text after the last slash. A link ending in /shop/item42 sends item42 to HandleGameURL.
	 */
	private static Handler mHandler = new Handler() 
	{
	    @Override
	    public void handleMessage(Message msg) 
	    {
	        String url = (String)msg.getData().get("url");
	        if (null != url)
	        {
	        	// With no slash, lastIndexOf returns -1, so the substring starts at 0 and the
	        	// whole URL is kept.
	        	url = url.substring(url.lastIndexOf('/') + 1);
				Log.e("[MF_LOG_JAVA]", "Image Link: " + url);
				MyHorseLib.HandleGameURL(url);
	        }
	    }
	};
}
