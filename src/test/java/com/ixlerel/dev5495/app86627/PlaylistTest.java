/*
 * Robolectric tests of playlist rules. A feed served once from a local HTTP server is expanded to
 * check which malformed items are kept and how their odd fields come out. A cancel triggered while
 * the request is being served checks that expansion stops. A three-item playlist checks next,
 * previous and lookups under each repeat mode.
 */
package com.ixlerel.dev5495.app86627;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetSocketAddress;

import static org.junit.Assert.*;

/** The playlist's rules: feed expansion of odd items, cancelling, moving through the tracks. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Created per test by serve; the After method stops it so its port and thread do not outlive
     * the test.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves the feed once per request from an in-process server, running duringRequest first. */
    private String serve(final String feed, final Runnable duringRequest) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", exchange -> {
            duringRequest.run();
            byte[] body = feed.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml";
    }

    private static Playlist.PlaylistExpander expand(Playlist.PlaylistExpander e, String url) {
        // The four arrays are parallel, one entry per feed; a single feed is expanded here.
        return e.expand(new String[]{url}, new String[]{"Podcast"}, new String[]{""}, new String[]{"PODCAST"});
    }

    @Test
    public void aFeedWithMalformedItemsKeepsEachItemThatHasAnEnclosure() throws Exception {
        String url = serve("<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Show</title>"
                + "<item><title>Good</title><pubDate>Wed, 01 Jan 2020 08:00:00 GMT</pubDate><itunes:duration>1:02:03</itunes:duration>"
                + "<itunes:author>Host</itunes:author><enclosure url=\"http://127.0.0.1/good.mp3\"/></item>"
                + "<item><title>No enclosure</title><enclosure type=\"audio/mpeg\"/></item>"
                + "<item><pubDate>someday</pubDate><itunes:duration>long</itunes:duration><enclosure url=\"http://127.0.0.1/odd.mp3\"/></item>"
                + "</channel></rss>", () -> { });
        Playlist p = expand(new Playlist.PlaylistExpander("id", "name"), url).build();
        // The item whose enclosure has no url is dropped, leaving two of the three.
        assertEquals(2, p.size());
        AudioItem good = p.getItem(0);
        AudioItem odd = p.getItem(1);
        assertEquals("Good", good.title);
        // An itunes:duration of 1:02:03 becomes 3600 + 120 + 3 = 3723.
        assertEquals(3723, good.duration);
        assertEquals("Host", good.artist);
        // The expected value is the epoch milliseconds of the Good item's pubDate.
        assertEquals(1577865600000L, DateParser.parse(good.date).getTime());
        assertEquals("http://127.0.0.1/odd.mp3", odd.uri);
        // The odd item has no title, so the title stays null; "long" as a duration gives 0, and
        // "someday" gives a date that does not parse.
        assertNull(odd.title);
        assertEquals(0, odd.duration);
        assertNull(DateParser.parse(odd.date));
    }

    @Test
    public void cancelStopsAnExpansionUnderWay() throws Exception {
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander("id", "name");
        String url = serve("<rss><channel><item><title>A</title><enclosure url=\"http://127.0.0.1/a.mp3\"/></item></channel></rss>",
                e::cancel);
        // The cancel runs while the feed request is being served, so no items are kept and the
        // expander ends in CANCELLED.
        assertEquals(0, expand(e, url).items.size());
        assertEquals(Playlist.PlaylistExpander.ExpanderState.CANCELLED, e.state);
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander("id", "name");
        for (String uri : new String[]{"a", "b", "c"}) {
            AudioItem.Builder b = new AudioItem.Builder();
            b.uri = uri;
            e.items.add(b.build());
        }
        Playlist p = e.build();
        p.setCurrentIndex(p.indexOf("c"));
        // With repeat off, next from the last index returns false and stays at 2.
        assertFalse(p.next(Playlist.AdvanceSource.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.next(Playlist.AdvanceSource.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        // Under ALL_TRACKS, previous from index 0 wraps to the last index.
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps the same index but still reports a successful advance.
        assertTrue(p.next(Playlist.AdvanceSource.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(0);
        // With repeat off, previous at index 0 stays at 0.
        p.previous();
        assertEquals(0, p.getCurrentIndex());
        // An index past the end returns null instead of throwing, and an unknown URI gives -1.
        assertNull(p.getItem(3));
        assertEquals(-1, p.indexOf("z"));
    }
}
