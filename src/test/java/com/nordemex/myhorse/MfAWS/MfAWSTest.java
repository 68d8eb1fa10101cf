package com.nordemex.myhorse.MfAWS;

import static org.junit.Assert.*;

import java.io.File;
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
		upload(save, "saves/1.dat");
		assertFalse(temp.exists());
		assertArrayEquals(bytes, LocalS3.objects.get("myhorse-saves/saves/1.dat"));
	}

	static void upload(File save, String key) throws Exception
	{
		assertTrue(MfAWS.UploadFile("myhorse-saves", save.getPath(), key));
		for (int i = 0; i < 600 && new File(save.getPath() + "temp").exists(); i++)
			Thread.sleep(50);
	}

	@Test
	public void keysHoldUntilDisconnectAndMissingSourceIsRefused() throws Exception
	{
		File save = dir.newFile("save.dat");
		MfAWS.Disconnect();
		assertTrue(MfAWS.Connect("FIRST", "secret"));
		assertTrue(MfAWS.Connect("IGNORED", "other"));
		upload(save, "saves/2.dat");
		MfAWS.Disconnect();
		assertTrue(MfAWS.Connect("OTHER", "other"));
		upload(save, "saves/3.dat");
		assertTrue(LocalS3.signedBy.get("myhorse-saves/saves/2.dat").contains("FIRST"));
		assertTrue(LocalS3.signedBy.get("myhorse-saves/saves/3.dat").contains("OTHER"));

		File missing = new File(dir.getRoot(), "none.dat");
		assertFalse(MfAWS.UploadFile("myhorse-saves", missing.getPath(), "saves/4.dat"));
		assertFalse(new File(missing.getPath() + "temp").exists());
		assertFalse(LocalS3.objects.containsKey("myhorse-saves/saves/4.dat"));
	}
}
