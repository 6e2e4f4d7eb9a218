/*
 * Static checks for whether a download can start: canDownload() needs both a non-loopback
 * interface that is up and mounted external storage.
 */
package com.ixlerel.dev5495.app86627;

import android.os.Environment;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Checks made before downloads and deletions. No Context reaches its callers, so the network is
 * read from the device's interfaces: some interface that is up and is not loopback.
 */
public class ConnectivityUtil
{
    public static boolean isAvailable()
    {
        try
        {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces() returns null when the device has no interfaces, which counts
            // as no network.
            while (interfaces != null && interfaces.hasMoreElements())
            {
                NetworkInterface networkInterface = interfaces.nextElement();
                // An interface that is up shows only that a link exists, not that any server can
                // be reached.
                if (networkInterface.isUp() && !networkInterface.isLoopback())
                {
                    return true;
                }
            }
        }
        catch (SocketException e)
        {
            // The interfaces could not be read: no network
        }
        return false;
    }

    public static boolean isStorageAvailable()
    {
        // Only the read-write MEDIA_MOUNTED state counts; a read-only mount gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean canDownload()
    {
        return isAvailable() && isStorageAvailable();
    }
}
