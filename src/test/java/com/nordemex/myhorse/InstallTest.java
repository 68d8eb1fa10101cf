/*
 * Launches the default build and checks that the bundled assets are copied under the root path,
 * that the version and marker files are written, and that the game's GL view is the content's
 * first child.
 */
package com.nordemex.myhorse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class InstallTest
{
	@Test
	public void launchInstallsBundledAssetsAndStartsTheGame() throws Exception
	{
		MyHorseAndroidActivity activity = Device.launch(null);

		String root = MyHorseAndroidActivity.getRootPath();
		assertTrue(new File(root, "bundle/data/horses/star.txt").isFile());
		assertTrue(new File(root, "bundle/data/ui/menu.txt").isFile());
		// The file must hold exactly this string, with no trailing newline.
		assertEquals("6112bb8023ef2fb1512c3e239af39811", new String(Files.readAllBytes(new File(root, "assetVersion.txt").toPath())));
		assertEquals("1", new String(Files.readAllBytes(new File(root, "MyHorseNext.txt").toPath())));
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof GL2JNIView);
	}
}
