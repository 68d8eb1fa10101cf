/*
 * Unpacks a zip of game data into a bundle folder under a root path and reports progress and
 * outcome to a caller's Messenger. installAssetsToSDCard is the entry point. It stores the
 * context, messenger and title in static fields that the send methods read, so it must run before
 * any of them. It compares the hash in the packaged assetVersion.txt with the copy stored under
 * the root, and from that decides to skip, clear the bundle or wipe the whole root. It then
 * extracts each entry and writes both marker files. Each message carries a status code plus a byte
 * count or a fail reason in a Bundle. Progress and completion are also posted as a notification
 * while the activity is not active.
 */
package com.nordemex.myhorse.MfInstaller;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.nordemex.myhorse.MyHorseAndroidActivity;
import com.nordemex.myhorse.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

// This class is responsible for installing assets into the
// bundle directory.
public class MfInstaller {
	/**
	 * Bundle keys for the data of each Message sent to the caller's Messenger; MfInstallerService
	 * reads the Messenger from its intent extras under the last key.
	 */
	public static final String MF_INSTALL_STATUS = "installStatus";
	public static final String MF_INSTALL_BYTES_WRITTEN = "installBytesWritten";
	public static final String MF_INSTALL_TOTAL_BYTES = "installTotalBytes";
	public static final String MF_INSTALL_FAIL_REASON = "installFailReason";
	public static final String MF_INSTALL_MESSENGER = "installMessenger";

	/**
	 * Status values stored under MF_INSTALL_STATUS. A full install sends STARTING, any number of
	 * PROGRESS_CHANGED, then COMPLETE; a matching installed hash sends COMPLETE alone, and any
	 * caught exception ends the run with FAILED.
	 */
	public static final int MF_INSTALL_STARTING = 0;
	public static final int MF_INSTALL_PROGRESS_CHANGED = 1;
	public static final int MF_INSTALL_FAILED = 2;
	public static final int MF_INSTALL_COMPLETE = 3;

	static final String LOGTAG = "MfInstaller";
	/**
	 * Used both as the notification id and as the PendingIntent request code, so each progress or
	 * completion notification replaces the one before it.
	 */
	static final int NOTIFICATION_ID = -1757794865;

	/**
	 * Shared with the send methods, which read them without checks; installAssetsToSDCard sets the
	 * context, messenger and title on every call.
	 */
	private static Context mMyContext;
	private static Messenger mMessenger;
	private static String mInstallTitle = "Installing";
	/**
	 * Denominator for the notification percentage; it is 1 until it is set from the packed size
	 * value just after the STARTING message.
	 */
	private static int mTotalBytes = 1;
	private static Notification mInstallNotification;
	private static PendingIntent mNoteContentIntent;

	/**
	 * Removes a file, or a directory after first removing its contents depth first, since
	 * File.delete fails on a non-empty directory. A missing path returns at once, and failed
	 * deletes are ignored.
	 */
	protected static void deleteDirectory(File fileOrDirectory) {
		if (!fileOrDirectory.exists())
			return;

		if (fileOrDirectory.isDirectory())
		{
			for (File child : fileOrDirectory.listFiles())
				deleteDirectory(child);
		}

		fileOrDirectory.delete();
	}

	private static void sendStartingMsg(int totalBytes) {
		Message msg = Message.obtain();
		Bundle data = new Bundle();

		data.putInt(MF_INSTALL_STATUS, MF_INSTALL_STARTING);
		data.putInt(MF_INSTALL_TOTAL_BYTES, totalBytes);
		msg.setData(data);

		// A RemoteException from a caller that has gone away is printed and otherwise ignored, so
		// the install carries on.
		try {
			mMessenger.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	private static void sendFailedMsg(String sFailReason) {
		Message msg = Message.obtain();
		Bundle data = new Bundle();

		data.putInt(MF_INSTALL_STATUS, MF_INSTALL_FAILED);
		data.putString(MF_INSTALL_FAIL_REASON, sFailReason);
		msg.setData(data);

		try {
			mMessenger.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the running byte count. While the activity is not active it also shows that count as a
	 * percentage of mTotalBytes with up to two decimals; for example, 5,000,000 of 15,000,000
	 * bytes gives 33.333…, shown as 33.33.
	 */
	private static void sendProgressChangedMsg(int bytesWritten) {
		Message msg = Message.obtain();
		Bundle data = new Bundle();

		data.putInt(MF_INSTALL_STATUS, MF_INSTALL_PROGRESS_CHANGED);
		data.putInt(MF_INSTALL_BYTES_WRITTEN, bytesWritten);
		msg.setData(data);

		try {
			mMessenger.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		if (!MyHorseAndroidActivity.gIsActive)
		{
			NotificationManager noteMgr = (NotificationManager)mMyContext.getSystemService(Context.NOTIFICATION_SERVICE);

			float progress = 100.0f * (float)bytesWritten / (float)mTotalBytes;
			DecimalFormat myFormatter = new DecimalFormat("#.##");
			String sProgress = myFormatter.format(progress);

			long when = System.currentTimeMillis();
			String contentText = "Installing: " + sProgress + "% Complete";

			// The content intent is made only once; the notification is built anew with each text.
			if (mNoteContentIntent == null)
			{
				Intent noteIntent = new Intent(mMyContext, MyHorseAndroidActivity.class);
				mNoteContentIntent = PendingIntent.getActivity(mMyContext, NOTIFICATION_ID, noteIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
			}
			mInstallNotification = new Notification.Builder(mMyContext)
					.setContentIntent(mNoteContentIntent)
					.setSmallIcon(R.drawable.notification_icon)
					.setContentTitle(mInstallTitle)
					.setContentText(contentText)
					.setWhen(when)
					.build();
			noteMgr.notify(NOTIFICATION_ID, mInstallNotification);
		}
	}

	/**
	 * Unlike the other messages, this one carries only the status, and its notification text is
	 * fixed instead of a percentage.
	 */
	private static void sendCompletedMsg()
	{
		Message msg = Message.obtain();
		Bundle data = new Bundle();

		data.putInt(MF_INSTALL_STATUS, MF_INSTALL_COMPLETE);
		msg.setData(data);

		try {
			mMessenger.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		if (!MyHorseAndroidActivity.gIsActive)
		{
			NotificationManager noteMgr = (NotificationManager)mMyContext.getSystemService(Context.NOTIFICATION_SERVICE);

			long when = System.currentTimeMillis();
			String contentText = "Installing Complete!";

			if (mNoteContentIntent == null)
			{
				Intent noteIntent = new Intent(mMyContext, MyHorseAndroidActivity.class);
				mNoteContentIntent = PendingIntent.getActivity(mMyContext, NOTIFICATION_ID, noteIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
			}
			mInstallNotification = new Notification.Builder(mMyContext)
						.setContentIntent(mNoteContentIntent)
						.setSmallIcon(R.drawable.notification_icon)
						.setContentTitle(mInstallTitle)
						.setContentText(contentText)
						.setWhen(when)
						.build();
			noteMgr.notify(NOTIFICATION_ID, mInstallNotification);
		}
	}

	/**
	 * Runs the whole install on the calling thread. rootPath holds bundle, assetVersion.txt and
	 * MyHorseNext.txt; assetFilePath names an external zip, or is null for the packaged
	 * assets.zip; overwrite forces an existing bundle to be cleared.
	 */
	public static void installAssetsToSDCard(Context myContext, Messenger messenger, String rootPath, String assetFilePath, boolean overwrite, String installTitle) {
		try {
			AssetManager assetManager = myContext.getAssets();
			mMyContext = myContext;
			mMessenger = messenger;
			mInstallTitle = installTitle;

			String sBundlePath = rootPath + "/bundle";
			String sAssetVersionPath = rootPath + "/assetVersion.txt";
			String sMHNextIndicatorPath = rootPath + "/MyHorseNext.txt";

			android.util.Log.e("[MF_LOG_JAVA]", "FUCK! Checkpoint");

			// The packaged assetVersion.txt holds the hash on its first line and a byte count on
			// its second. A file that is too short makes readLine return null, and the trim then
			// throws a NullPointerException that is caught below.
			BufferedReader bsAssetVersionReader = new BufferedReader(new InputStreamReader(assetManager.open("assetVersion.txt")));
			BufferedReader bsMyhorseNxtIndReader = new BufferedReader(new InputStreamReader(assetManager.open("MyHorseNext.txt")));

			String sHashCode = bsAssetVersionReader.readLine().trim();
			String sPackedVersionCode = bsAssetVersionReader.readLine().trim();
			String sMyHorseNextVersion = bsMyhorseNxtIndReader.readLine().trim();
			bsAssetVersionReader.close();
			bsMyhorseNxtIndReader.close();

			// A non-numeric second line throws NumberFormatException, which falls to the generic
			// Exception handler.
			int packedVersionCode = Integer.parseInt(sPackedVersionCode);

			android.util.Log.d("[MF_LOG_JAVA]", "Version code of assets.zip: " + sHashCode + " : " + sPackedVersionCode);

			// Check for an old installed bundle
			File bundleDirectory = new File(sBundlePath);
			File myhorseNxtIndicatorFile = new File(sMHNextIndicatorPath);

			boolean clearBundleData = false;
			boolean clearAllData = false;

			// With no bundle folder, all checks are skipped and the zip is extracted at once. With
			// one, a missing MyHorseNext.txt marks the whole root for deletion, overwrite marks
			// the bundle for deletion, and otherwise the stored hash decides.
			if (bundleDirectory.exists())
			{
				android.util.Log.e("[MF_LOG_JAVA]", "FUCK! We found old version of playstore version of game!, we're gonna wipeout the data");
				android.util.Log.i("[MF_LOG_JAVA]", "We found old version of playstore version of game!, we're gonna wipeout the data");

				if (!myhorseNxtIndicatorFile.exists())
				{
					android.util.Log.e("[MF_LOG_JAVA]", "REFUCK! We found old version of playstore version of game!, we're gonna wipeout the data");

					clearAllData = true;
				}

				if (overwrite)
				{
					clearBundleData = true;
				}
				else
				{
					// If the stored assetVersion.txt is missing and overwrite is false, the bundle
					// is not cleared; unless the root is wiped, extraction writes over its files.
					File assetVersionFile = new File(sAssetVersionPath);
					if (assetVersionFile.exists())
					{
						BufferedReader bsAssetVersionReader2 = new BufferedReader(new FileReader(sAssetVersionPath));
						String sInstalledHashCode = bsAssetVersionReader2.readLine().trim();
						bsAssetVersionReader2.close();

						android.util.Log.d("[MF_LOG_JAVA]", "Hash codes Installed: " + sInstalledHashCode + " vs. Pack: " + sHashCode);

						// A root without MyHorseNext.txt is still wiped and installed anew.
						if (sInstalledHashCode.equals(sHashCode) && !clearAllData)
						{
							android.util.Log.d("[MF_LOG_JAVA]", "Version Codes Match. Install Not needed");

							sendCompletedMsg();
							return;
						}

						// Remove the old bundle directory and retrieve the new assets
						clearBundleData = true;

						// Logs the stored hash from the last place the packed hash occurs in it,
						// or the whole stored hash when it does not occur; for example, stored
						// "ab12" and packed "12" give "12".
						int iLast = sInstalledHashCode.lastIndexOf(sHashCode);
						if (iLast < 0)
							iLast = 0;
						android.util.Log.i("[MF_LOG_JAVA]", "Hash codes different starting after: " + sInstalledHashCode.substring(iLast));
					}
				}

				if (clearBundleData)
				{
					android.util.Log.i("[MF_LOG_JAVA]", "Deleting data directory.");

					if (bundleDirectory.exists())
					{
						deleteDirectory(bundleDirectory);
					}
				}

				// Deletes rootPath itself, which holds the bundle and both marker files, so
				// nothing of the old install is left.
				if (clearAllData)
				{
					android.util.Log.i("[MF_LOG_JAVA]", "Deleting data directory.");

					File mfDir = new File(rootPath);
					deleteDirectory(mfDir);
				}
			}

			// The second line of the packaged assetVersion.txt is taken as the total expanded size
			// and sent as the STARTING total.
			int totalExpandedBytes = packedVersionCode;

			sendStartingMsg(totalExpandedBytes);
			mTotalBytes = totalExpandedBytes;

			InputStream zipFileBufferedInputStream;

			if (assetFilePath != null)
			{
				File zipFile = new File(assetFilePath);
				zipFileBufferedInputStream = new BufferedInputStream(new FileInputStream(zipFile));
			}
			else
			{
				zipFileBufferedInputStream = assetManager.open("assets.zip", AssetManager.ACCESS_STREAMING);
			}

			ZipInputStream zipStream = new ZipInputStream(zipFileBufferedInputStream);

			byte[] tempData = new byte[4096];

			ZipEntry ze = null;
			BufferedOutputStream dest = null;
			FileOutputStream fos;

			// mkdir creates only the last level and its result is ignored; any missing parents for
			// a file entry are made by mkdirs below.
			bundleDirectory.mkdir();
			ze = zipStream.getNextEntry();
			int totalBytes = 0;
			int count = 0;
			int fileCount = 0;
			// Comparing canonical paths against this prefix with its trailing separator resolves
			// .. segments and symbolic links. An entry such as ../x, or one that resolves to the
			// bundle folder itself, is therefore skipped.
			String sBundleCanonicalPath = bundleDirectory.getCanonicalPath() + File.separator;
			while (ze != null)
			{
				String path = sBundlePath + File.separator + ze.getName();
				// Skip entries that would end up outside the bundle directory
				if (!new File(path).getCanonicalPath().startsWith(sBundleCanonicalPath)) {
					zipStream.closeEntry();
					ze = zipStream.getNextEntry();
					continue;
				}
				if (!ze.isDirectory()) {
					File file = new File(path);
					File parent = file.getParentFile();
					// Directories are only made in the else branch when they have their own
					// entries, so folders for file entries that lack such entries are created
					// here.
					if (parent == null || !parent.isDirectory()) {
						android.util.Log.e("MF_LOG", "parent dir does not exist");
						android.util.Log.e("MF_LOG", "parent: " + parent);
						android.util.Log.e("MF_LOG", "file: " + file);

						if (parent == null) {
							android.util.Log.e("MF_LOG", "we have a big problem here.");
						}

						if (parent != null) {
							if (!parent.mkdirs()) {
								android.util.Log.e("MF_LOG", "failed to make not existing parent");
							}
						}

						if(!parent.isDirectory()) {
							android.util.Log.e("MF_LOG", "parent is still not a directory");
						}
					}
					file.createNewFile();
					fos = new FileOutputStream(file);
					dest = new BufferedOutputStream(fos, 4096);

					// read returns -1 at the end of the current entry, not at the end of the zip,
					// so each file gets only its own bytes while totalBytes counts across all
					// files.
					while ((count = zipStream.read(tempData, 0, 4096)) != -1) {
						dest.write(tempData, 0, count);
						totalBytes += count;
					}

					fileCount++;
					// Progress is sent after every tenth file with the running byte total, so a
					// zip with fewer than ten files sends none.
					if ((fileCount % 10) == 0)
					{
						sendProgressChangedMsg(totalBytes);
					}

					dest.flush();
					dest.close();
					fos.flush();
					fos.close();
				} else {
					// Need to make a directory for the path.
					File directory = new File(path);
					directory.mkdirs();
				}
				zipStream.closeEntry();
				ze = zipStream.getNextEntry();
			}
			zipStream.close();

			// Create the assetVersion.txt file
			FileOutputStream assetVersionFileOut = new FileOutputStream(sAssetVersionPath);
			assetVersionFileOut.write(sHashCode.getBytes());
			assetVersionFileOut.close();

			FileOutputStream mhNxtIndicatorFileOut = new FileOutputStream(sMHNextIndicatorPath);
			mhNxtIndicatorFileOut.write(sMyHorseNextVersion.getBytes());
			mhNxtIndicatorFileOut.close();
		}
		catch (IOException e)
		{
			android.util.Log.e("[MF_LOG_JAVA]", "IOException : " + e.getMessage());
			e.printStackTrace();

			sendFailedMsg("Install Failed. Not enough space disk space. Please free up some disk space and try again.");
			return;
		}
		catch (NullPointerException e)
		{
			android.util.Log.e("[MF_LOG_JAVA]", "NullPointerException : " + e.getMessage());
			e.printStackTrace();

			sendFailedMsg("Install Failed. Please try again.");
			return;
		}
		catch (Exception e)
		{
			android.util.Log.e("[MF_LOG_JAVA]", "Unknown Exception : " + e.getMessage());
			e.printStackTrace();

			sendFailedMsg("Install Failed. Please try again.");
			return;
		}

		sendCompletedMsg();
	}
}
