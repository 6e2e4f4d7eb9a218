/*
 * Fetches the status page once per call and turns it into a StreamMetadata, returning the shared
 * empty instance on any failure.
 */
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
            // Connecting and reading are each limited to ten seconds.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            String body;
            try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
                // The \A delimiter makes next() return the whole body; an empty body throws, which
                // ends in empty().
                body = scanner.useDelimiter("\\A").next();
            } finally {
                connection.disconnect();
            }
            // Tags are stripped and at most seven fields are split off, so commas in the title
            // survive: "<body>5,1,9,50,4,128,A, B</body>" gives the title "A, B".
            String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
            StreamMetadata metadata = new StreamMetadata();
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.serverStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            // The title may be absent, but a missing numeric field or a field that is not a number
            // makes the whole result empty() instead.
            metadata.songTitle = fields.length > 6 ? fields[6].trim() : "";
            return metadata;
        } catch (Exception e) {
            return StreamMetadata.empty();
        }
    }
}
