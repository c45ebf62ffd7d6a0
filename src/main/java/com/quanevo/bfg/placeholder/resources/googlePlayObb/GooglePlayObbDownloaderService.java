package com.quanevo.bfg.placeholder.resources.googlePlayObb;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * The expansion-file downloader service: licensing key, salt and alarm receiver. The key is a
 * placeholder, not a licensing key, so the licence check refuses; the real one comes from the
 * Play Console.
 */
public class GooglePlayObbDownloaderService extends DownloaderService {
    private static final String BASE64_PUBLIC_KEY = "PLACEHOLDER_NOT_A_LICENSING_KEY";
    private static final byte[] SALT = new byte[]{
            1, 42, -12, -1, 54, 98, -100, -12, 43, 2, -8, -4, 9, 5, -106, -107, -33, 45, -1, 84
    };

    @Override
    public String getPublicKey() {
        return BASE64_PUBLIC_KEY;
    }

    @Override
    public byte[] getSALT() {
        return SALT;
    }

    @Override
    public String getAlarmReceiverClassName() {
        return GooglePlayObbAlarmReciever.class.getName();
    }
}
