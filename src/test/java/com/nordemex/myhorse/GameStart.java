package com.nordemex.myhorse;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.nordemex.myhorse.engine.EngineStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: launches the game as a device would (README). -Dmf.buildType and -Dmf.assetMethod
 * choose the manifest meta-data another APK would carry. Prints what the screen shows, the files
 * installed and the calls the engine stand-in received, and writes target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameStart
{
	@Test
	public void start() throws Exception
	{
		Device.setBuild(System.getProperty("mf.buildType", "GooglePlay"), System.getProperty("mf.assetMethod", "Bundled"));
		MyHorseAndroidActivity activity;
		try
		{
			activity = Device.launch(null);
		}
		catch (RuntimeException e)
		{
			System.out.println("== The app stopped: " + e); // its main thread died, as it would on a device
			activity = MyHorseAndroidActivity.gGlobalActivity;
		}

		System.out.println("== Screen");
		ViewGroup content = activity.findViewById(android.R.id.content);
		for (int i = 0; i < content.getChildCount(); i++)
		{
			View v = content.getChildAt(i);
			System.out.println("view: " + v.getClass().getSimpleName() + (v.getVisibility() == View.VISIBLE ? " (shown)" : " (hidden)"));
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog instanceof ProgressDialog)
			System.out.println("dialog: " + shadowOf((ProgressDialog) dialog).getMessage() + (dialog.isShowing() ? " (shown)" : " (dismissed)"));
		if (ShadowToast.shownToastCount() > 0)
			System.out.println("toasts: " + ShadowToast.shownToastCount() + ", latest: " + ShadowToast.getTextOfLatestToast());
		System.out.println("== Files under " + MyHorseAndroidActivity.getRootPath());
		list(new File(MyHorseAndroidActivity.getRootPath()), "");
		if (content.getChildAt(0) instanceof GL2JNIView)
		{
			// The device's GL thread: the surface is created and sized, and one frame drawn
			GL2JNIView.Renderer renderer = ((GL2JNIView) content.getChildAt(0)).mRenderer;
			renderer.onSurfaceCreated(null, null);
			renderer.onSurfaceChanged(null, content.getWidth(), content.getHeight());
			renderer.onDrawFrame(null);
		}
		System.out.println("== Engine calls\n" + EngineStub.calls());

		View window = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(Math.max(window.getWidth(), 1), Math.max(window.getHeight(), 1), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/start-screen.png"))
		{
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== Screen written to target/start-screen.png");
	}

	private static void list(File f, String indent)
	{
		System.out.println(indent + f.getName() + (f.isDirectory() ? "/" : " (" + f.length() + " bytes)"));
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				list(c, indent + "  ");
	}
}
