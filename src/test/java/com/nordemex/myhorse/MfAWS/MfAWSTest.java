package com.nordemex.myhorse.MfAWS;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import s3.LocalS3;

// The engine saves to the cloud: MfAWS puts through the real S3 SDK to s3.LocalS3, which the build's hosts file and
// trust store put in S3's place (bucket host myhorse-saves.s3.amazonaws.com).
@RunWith(RobolectricTestRunner.class)
public class MfAWSTest
{
	@Rule public TemporaryFolder dir = new TemporaryFolder();

	// Started in the sandbox: a JSSE server started before Robolectric puts Conscrypt first resets the SDK's handshakes
	@Before
	public void s3() throws Exception
	{
		LocalS3.start();
	}

	@Test
	public void uploadsCopyThenDeletesIt() throws Exception
	{
		File save = dir.newFile("save.dat"), temp = new File(save.getPath() + "temp");
		byte[] bytes = "horse 1, level 3".getBytes();
		Files.write(save.toPath(), bytes);
		assertTrue(MfAWS.Connect("AKID", "secret"));
		assertTrue(MfAWS.UploadFile("myhorse-saves", save.getPath(), "saves/1.dat"));
		for (int i = 0; i < 600 && temp.exists(); i++)
			Thread.sleep(50);
		assertFalse(temp.exists());
		assertArrayEquals(bytes, LocalS3.objects.get("myhorse-saves/saves/1.dat"));
	}

	@Test
	public void missingSourceAndSecondConnect() throws Exception
	{
		LocalS3.objects.clear();
		Field client = MfAWS.class.getDeclaredField("s3Client");
		client.setAccessible(true);
		client.set(null, null);
		assertTrue(MfAWS.Connect("AKID", "secret"));
		Object first = client.get(null);
		assertTrue(MfAWS.Connect("OTHER", "other"));
		assertSame(first, client.get(null));

		File missing = new File(dir.getRoot(), "none.dat");
		assertFalse(MfAWS.UploadFile("myhorse-saves", missing.getPath(), "saves/2.dat"));
		assertFalse(new File(missing.getPath() + "temp").exists());
		assertTrue(LocalS3.objects.isEmpty());
	}
}
