/*
 * Tests the MFSocial sharing helpers against the activity from Device.launch. Share targets are
 * faked by registering ResolveInfo entries for a text/plain ACTION_SEND in the shadow package
 * manager. Every effect is read back as started intents, the popup's views, or the engine stub's
 * call log. Email sharing waits for window focus, so those tests deliver focus through the view
 * root shadow before sharing. Images are written as real PNGs under native graphics, so conversion
 * and missing-file handling decode as on a device.
 */
package com.nordemex.myhorse.Social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.nordemex.myhorse.Device;
import com.nordemex.myhorse.MyHorseAndroidActivity;
import com.nordemex.myhorse.engine.EngineStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.shadows.ShadowWebView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // decoding as on a device: a missing image gives no bitmap
public class MFSocialTest
{
	/**
	 * JUnit creates a new instance for every test method, so each test gets its own launched
	 * activity.
	 */
	private final MyHorseAndroidActivity activity = Device.launch(null);

	private void addShareApp(String packageName, String activityName)
	{
		ResolveInfo app = new ResolveInfo();
		app.activityInfo = new ActivityInfo();
		app.activityInfo.packageName = packageName;
		app.activityInfo.name = activityName;
		// Each call adds another resolver for the same text/plain ACTION_SEND intent, so later
		// calls extend the list of share apps instead of replacing it.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), app);
	}

	@Test
	public void shareEmailOffersTheMailAppSubjectTextAndJpegOnlyWithFocus() throws Exception
	{
		addShareApp("com.google.android.gm", "com.google.android.gm.ComposeActivity");
		addShareApp("com.example.chat", "com.example.chat.ShareActivity");
		addShareApp("com.android.email", "com.android.email.ComposeActivity");
		File png = new File(activity.getFilesDir(), "shot.png");
		Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(png));

		MFSocial.ShareEmail("My horse", "Look at Star", png.getPath());
		// Without window focus the share starts nothing.
		assertNull(shadowOf(activity).getNextStartedActivity());

		((ShadowViewRootImpl) Shadow.extract(activity.getWindow().getDecorView().getViewRootImpl())).callWindowFocusChanged(true);
		// Idling after the focus change lets the activity handle it before the share is tried
		// again.
		shadowOf(Looper.getMainLooper()).idle();
		MFSocial.ShareEmail("My horse", "Look at Star", png.getPath());
		// The share is wrapped in a chooser, and the real mail intent is its EXTRA_INTENT.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// Gmail is picked over the chat and email apps registered above. The type is image/jpeg
		// even though the source file is a PNG.
		assertEquals("com.google.android.gm image/jpeg My horse Look at Star", mail.getPackage() + " " + mail.getType() + " "
				+ mail.getStringExtra(Intent.EXTRA_SUBJECT) + " " + mail.getStringExtra(Intent.EXTRA_TEXT));
		File jpg = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		// The attachment is re-encoded as JPEG rather than copied, and it keeps the 4x3 size of
		// the PNG.
		assertEquals((byte) 0xD8, Files.readAllBytes(jpg.toPath())[1]); // JPEG start of image
		BufferedImage sent = ImageIO.read(jpg);
		assertEquals("4x3", sent.getWidth() + "x" + sent.getHeight());
	}

	@Test
	public void shareWithNoMatchingAppKeepsSubjectTextAndImage() throws Exception
	{
		addShareApp("com.example.chat", "com.example.chat.ShareActivity");
		File png = new File(activity.getFilesDir(), "shot.png");
		Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(png));
		((ShadowViewRootImpl) Shadow.extract(activity.getWindow().getDecorView().getViewRootImpl())).callWindowFocusChanged(true);
		shadowOf(Looper.getMainLooper()).idle();
		MFSocial.ShareEmail("My horse", "Look at Star", png.getPath());
		// With only a chat app registered, no package is set, but the subject, text and stream are
		// still attached.
		Intent sent = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("null image/jpeg My horse Look at Star true", sent.getPackage() + " " + sent.getType() + " " + sent.getStringExtra(Intent.EXTRA_SUBJECT)
				+ " " + sent.getStringExtra(Intent.EXTRA_TEXT) + " " + sent.hasExtra(Intent.EXTRA_STREAM));

		MFSocial.ShareEmail("My horse", "Look at Star", new File(activity.getFilesDir(), "gone.png").getPath()); // a missing image: text alone
		sent = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// Without an image, the type falls back to text/plain and no stream extra is added.
		assertEquals("text/plain false", sent.getType() + " " + sent.hasExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void linksOpenTweetStoreAndWebPage()
	{
		// The tweet text is form-encoded, so spaces become + and & becomes %26.
		MFSocial.ShareTwitter("I won & got 5 gems");
		// The flag is static and picks the Amazon store link. Setting it back to false before the
		// second call also leaves it false for later tests.
		MyHorseAndroidActivity.gbAmazonBuild = true;
		MFSocial.RateApp();
		MyHorseAndroidActivity.gbAmazonBuild = false;
		MFSocial.RateApp();
		MFSocial.OpenWebPage("https://example.com/news");

		String opened = "";
		// Started activities come back newest first, and prepending each one leaves opened in call
		// order.
		for (Intent view; (view = shadowOf(activity).getNextStartedActivity()) != null; )
			opened = view.getAction() + " " + view.getDataString() + "\n" + opened;
		assertEquals(("V https://twitter.com/intent/tweet?source=webclient&text=I+won+%26+got+5+gems\n"
				+ "V http://www.amazon.com/gp/mas/dl/android?p=com.nordemex.myhorse\nV market://search?q=pname:com.nordemex.myhorse\n"
				+ "V https://example.com/news\n").replace("V ", Intent.ACTION_VIEW + " "), opened);
	}

	@Test
	public void webPopupShowsHtmlHandsLinkTapsToEngineAndCloses()
	{
		// The popup container stays hidden until HTML is opened, and the WebView inside it is
		// found under id 1245.
		View popup = MFSocial.GetWebView();
		WebView web = popup.findViewById(1245);
		assertEquals(View.GONE, popup.getVisibility());
		MFSocial.OpenWebPopupWithHtml("<a href='mh://stable'>Stable</a>");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, popup.getVisibility());
		assertEquals("<a href='mh://stable'>Stable</a>", shadowOf(web).getLastLoadData().data);

		EngineStub.clear();
		// The hit test result makes the down-up tap land on the anchor, which the popup hands to
		// the engine as HandleGameURL.
		shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.ANCHOR_TYPE, "mh://stable"));
		web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		// Clicking the view with id 123456 hides the popup, and the engine is told
		// DismissedWebPopup after the link.
		popup.findViewById(123456).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, popup.getVisibility());
		assertEquals("HandleGameURL(mh://stable)\nDismissedWebPopup()", EngineStub.calls());
	}

	@Test
	public void hasFacebookOnlyWithFaceInPackageOrActivityName()
	{
		addShareApp("com.example.chat", "com.example.chat.ShareActivity");
		// The chat app alone gives false, while an activity named FaceShareActivity in an
		// unrelated package gives true.
		assertFalse(MFSocial.HasFacebook());
		addShareApp("com.example.pics", "com.example.pics.FaceShareActivity");
		assertTrue(MFSocial.HasFacebook());
		// The pics entry is removed first, so the last check rests on the com.facebook.katana
		// package alone, paired with a plain activity name.
		shadowOf(activity.getPackageManager()).removeResolveInfosForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), "com.example.pics");
		addShareApp("com.facebook.katana", "Composer");
		assertTrue(MFSocial.HasFacebook());
	}
}
