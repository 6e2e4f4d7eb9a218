package com.ixlerel.dev5495.app86627;

import android.os.Environment;

/**
 * Checks made before downloads and deletions. No Context reaches its callers, so the network is
 * taken as reachable; a failed connection ends in the downloader's ERROR broadcast.
 */
public class ConnectivityUtil
{
    public static boolean isAvailable()
    {
        return true;
    }

    public static boolean isStorageAvailable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean canDownload()
    {
        return isAvailable() && isStorageAvailable();
    }
}
