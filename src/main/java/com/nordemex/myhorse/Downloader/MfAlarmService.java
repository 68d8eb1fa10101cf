/*
 * Broadcast receiver that, on each received intent, has the expansion-file downloader library
 * start MfDownloaderService if a download is still required.
 */
package com.nordemex.myhorse.Downloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class MfAlarmService extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, MfDownloaderService.class);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // The failure is only logged, so this broadcast ends without starting any download.
            e.printStackTrace();
        }
    }
}
