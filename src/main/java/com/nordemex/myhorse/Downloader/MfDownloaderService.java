package com.nordemex.myhorse.Downloader;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;
import com.nordemex.myhorse.MfPad;
import com.nordemex.myhorse.MyHorseAndroidActivity;

public class MfDownloaderService extends DownloaderService {

    // You must use the public key belonging to your publisher account
    public String getPublicKey() {
            // The key is built by MfPad.toString from MyHorseAndroidActivity.MHPK.
            return MfPad.toString(MyHorseAndroidActivity.MHPK);
    }
    
    /**
     * getSALT returns this same static array, so changing an element affects every caller.
     */
    public static final byte[] SALT = new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20};
    
    // You should also modify this salt
    public byte[] getSALT() {
      return SALT;
    }

    /**
     * The receiver is named by class so the downloader can schedule alarms to MfAlarmService.
     */
    public String getAlarmReceiverClassName() {
            return MfAlarmService.class.getName();
    }
}
