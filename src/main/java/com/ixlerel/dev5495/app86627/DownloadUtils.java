/*
 * Opens HTTP connections and streams a response body into a file. A caller opens the connection
 * with openConnection(), may reject it by its content type, then passes it to saveToFile().
 * saveToFile() reads the input and reports running byte counts to a ProgressListener, which picks
 * the buffer size and can stop the copy. The connection is always disconnected at the end.
 */
package com.ixlerel.dev5495.app86627;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP download helpers used by FileDownloader.
 */
public class DownloadUtils
{
    /**
     * Supplies the copy buffer size and receives the total and the running count; its answer to
     * each report decides whether the copy goes on.
     */
    public interface ProgressListener
    {
        int getBufferSize();

        void setTotalBytes(long totalBytes);

        // Returns true to stop the transfer
        boolean reportProgress(long progressBytes);
    }

    public static HttpURLConnection openConnection(String url, String accept, String userAgent,
                                                   int connectTimeout, int readTimeout) throws IOException
    {
        // openConnection() only prepares the request; nothing is sent until the response is first
        // read, e.g. by getContentType() or getInputStream().
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);

        if (accept != null)
        {
            connection.setRequestProperty("Accept", accept);
        }

        if (userAgent != null)
        {
            connection.setRequestProperty("User-Agent", userAgent);
        }

        return connection;
    }

    /**
     * Compares the content type without its parameters, e.g. "text/html; charset=utf-8" as
     * "text/html".
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection,
                                                     Collection<String> unacceptableTypes)
    {
        String type = connection.getContentType();
        // The type is lower-cased before the lookup, so the collection must hold lower-case types;
        // a response with no content type is never rejected.
        return type != null &&
               unacceptableTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.US));
    }

    /**
     * A transfer that is stopped or fails leaves no file behind, so a later download is not
     * taken as already done.
     */
    public static void saveToFile(HttpURLConnection connection, File file,
                                  ProgressListener listener) throws IOException
    {
        boolean complete = false;
        InputStream in = connection.getInputStream();
        // getContentLength() gives -1 when the server sends no length, and the listener receives
        // that value unchanged.
        listener.setTotalBytes(connection.getContentLength());
        OutputStream out = new FileOutputStream(file);

        try
        {
            byte[] buffer = new byte[listener.getBufferSize()];
            long progress = 0;
            boolean stopped = false;
            int count;

            // stopped is tested before the next read, so a stop request ends the copy without
            // reading more data.
            while (!stopped && (count = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, count);
                progress += count;
                stopped = listener.reportProgress(progress);
            }

            // Set only when the stream ended by itself; a stop, or an exception from read or
            // write, leaves it false.
            complete = !stopped;
        }
        finally
        {
            // The output is closed before the delete, so the partial file is no longer open when
            // it is removed; any exception still propagates after this block.
            out.close();
            in.close();
            connection.disconnect();

            if (!complete)
            {
                file.delete();
            }
        }
    }
}
