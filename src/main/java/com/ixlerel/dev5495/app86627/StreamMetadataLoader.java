package com.ixlerel.dev5495.app86627;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Asks a Shoutcast-style stream server for its status page (/7.html), whose body is
 * "current listeners,status,peak,max,unique listeners,bitrate,song title".
 */
class StreamMetadataLoader extends MetadataLoader<String> {
    StreamMetadataLoader(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        try {
            URL url = new URL(new URL(urls[0]), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Such servers send the status page only to a browser; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            String body;
            try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
                body = scanner.useDelimiter("\\A").next();
            } finally {
                connection.disconnect();
            }
            String[] f = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
            StreamMetadata m = new StreamMetadata();
            m.currentListeners = Integer.parseInt(f[0].trim());
            m.serverStatus = Integer.parseInt(f[1].trim());
            m.peakListeners = Integer.parseInt(f[2].trim());
            m.maxListeners = Integer.parseInt(f[3].trim());
            m.uniqueListeners = Integer.parseInt(f[4].trim());
            m.bitrate = Integer.parseInt(f[5].trim());
            m.songTitle = f.length > 6 ? f[6].trim() : "";
            return m;
        } catch (Exception e) {
            return StreamMetadata.empty();
        }
    }
}
