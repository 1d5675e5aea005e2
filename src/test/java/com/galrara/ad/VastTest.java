/*
 * Builds VAST and DAAST strings, runs them through VersionParser and VastParser, and pins down
 * what a parsed ad keeps and what it drops. It also drives VastLoader against a local HttpServer
 * to test wrapper chains and failures. Each test gets a new server on a free port before it runs,
 * and that server is stopped after. The server's handler records every requested path in served
 * and chooses its answer by the first path segment. load clears result, runs the loader and polls
 * until the listener stores either the ad or the error's name, so loader tests compare against a
 * VastAd or a string.
 */
package com.galrara.ad;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;

import com.galrara.StubServerRun;
import com.galrara.app.R;
import com.galrara.utils.VersionParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** VastParser's rules on parsed documents, and VastLoader's wrapper chain over HTTP. */
@RunWith(RobolectricTestRunner.class)
public class VastTest {
    /**
     * Several tests remove this impression by an exact string replace, so it must match the text
     * that inline and the other documents splice in.
     */
    private static final String IMP = "<Impression>http://127.0.0.1/imp</Impression>";
    /**
     * Two media files in document order, where the first is audio with size 0. Every inline
     * document reuses this same block.
     */
    private static final String MEDIA = "<MediaFiles>"
            + "<MediaFile type=\"audio/wav\" width=\"0\" height=\"0\">http://127.0.0.1/first.wav</MediaFile>"
            + "<MediaFile type=\"video/mp4\" width=\"640\" height=\"480\">http://127.0.0.1/second.mp4</MediaFile>"
            + "</MediaFiles>";
    private HttpServer server;
    /**
     * Written from the server's handler thread and read from the test thread, which is why it is a
     * concurrent list.
     */
    private final List<String> served = new CopyOnWriteArrayList<>();
    /**
     * Holds the loaded VastAd or the failure's enum name; null means the current load has not
     * reported yet.
     */
    private Object result;

    /**
     * Builds a document with VersionParser and hands it to VastParser; the tests treat a null
     * return as no usable ad.
     */
    private static VastAd parse(String xml) {
        return new VastParser().parse(new VersionParser().parseDocument(xml));
    }

    /**
     * Wraps a Linear body in a single InLine ad with id a1, an InLine Error and IMP, so callers
     * change only the linear part.
     */
    private static String inline(String linear) {
        return "<VAST><Ad id=\"a1\"><InLine><Error>http://127.0.0.1/err</Error>" + IMP + "<Creatives><Creative><Linear>"
                + linear + "</Linear></Creative></Creatives></InLine></Ad></VAST>";
    }

    @Test
    public void inlineAdKeepsMediaInOrderTrackingAndCompanions() {
        VastAd ad = parse("<VAST><Ad id=\"a1\"><InLine><Error>http://127.0.0.1/err</Error>" + IMP
                + "<Creatives><Creative><Linear><Duration>00:00:30</Duration><TrackingEvents>"
                + "<Tracking event=\"start\">http://127.0.0.1/s1</Tracking>"
                + "<Tracking event=\"start\">http://127.0.0.1/s2</Tracking>"
                + "<Tracking event=\"complete\">http://127.0.0.1/c</Tracking></TrackingEvents>"
                + MEDIA + "</Linear></Creative><Creative><CompanionAds>"
                + "<Companion width=\"300\" height=\"250\"><StaticResource>http://127.0.0.1/c.png</StaticResource>"
                + "<TrackingEvents><Tracking event=\"creativeView\">http://127.0.0.1/v1</Tracking>"
                + "<Tracking event=\"creativeView\">http://127.0.0.1/v2</Tracking></TrackingEvents>"
                + "<CompanionClickThrough>http://127.0.0.1/land</CompanionClickThrough>"
                + "<CompanionClickTracking>http://127.0.0.1/click</CompanionClickTracking></Companion>"
                + "<Companion width=\"wide\"><StaticResource>http://127.0.0.1/d.png</StaticResource></Companion>"
                + "</CompanionAds></Creative></Creatives></InLine></Ad></VAST>");

        assertEquals("a1", ad.getAdId());
        assertNull(ad.getWrapperUrl());
        assertEquals("http://127.0.0.1/imp", ad.getImpressionUrls().get(0).toString());
        // the player plays the first media file in document order
        List<AdItem> items = ad.getTrackingEvents().getItems();
        // Both media files are kept, in order, not only one of them.
        assertEquals(2, items.size());
        assertEquals("http://127.0.0.1/first.wav", items.get(0).getUri().toString());
        // one URL an event: the last of a repeated event
        Map<VastAd.TrackingEvent, ?> tracking = ad.getTrackingEvents().getUrlMap();
        assertEquals("http://127.0.0.1/s2", tracking.get(VastAd.TrackingEvent.START).toString());
        assertEquals("http://127.0.0.1/c", tracking.get(VastAd.TrackingEvent.COMPLETE).toString());
        // the InLine error is kept for a playback error
        assertEquals("http://127.0.0.1/err", ad.getTrackingEvents().getErrorUrl().toString());

        List<AdCreative> companions = ad.getCompanions();
        assertEquals(2, companions.size());
        AdCreative companion = companions.get(0);
        assertEquals(300, companion.getWidth());
        assertEquals(AdResource.ResourceType.STATIC_RESOURCE, companion.getResources().get(0).getType());
        assertEquals("http://127.0.0.1/c.png", companion.getResources().get(0).getUrl());
        assertEquals("http://127.0.0.1/land", companion.getClickThroughUrl().toString());
        assertEquals("http://127.0.0.1/click", companion.getClickTrackingUrl().toString());
        // A companion keeps every repeated creativeView URL, unlike the linear tracking map above,
        // which keeps one URL per event.
        assertEquals(2, companion.getUrlsByType().get(VastAd.TrackingEvent.CREATIVE_VIEW).size());
        // a companion with a bad size is dropped but keeps its place
        assertNull(companions.get(1));
    }

    @Test
    public void brokenLinearFallsBackToTheErrorUrlOrNothing() {
        // a Tracking without its event discards the linear part: only the VAST error is left
        VastAd errorOnly = parse("<VAST><Error>http://127.0.0.1/vasterr</Error><Ad><InLine>" + IMP
                + "<Creatives><Creative><Linear><TrackingEvents><Tracking>http://127.0.0.1/t</Tracking>"
                + "</TrackingEvents>" + MEDIA + "</Linear></Creative></Creatives></InLine></Ad></VAST>");
        assertEquals("http://127.0.0.1/vasterr", errorOnly.getErrorUrl().toString());
        // The linear part is discarded, so there are no tracking events, but the ad still exists
        // because of its VAST-level Error.
        assertNull(errorOnly.getTrackingEvents());
        // an unparsable duration discards it too; with no VAST error there is no ad
        assertNull(parse(inline("<Duration>half a minute</Duration>" + MEDIA)));
        // no impression, or a root that is neither VAST nor DAAST: no ad
        assertNull(parse(inline(MEDIA).replace(IMP, "")));
        // Renaming the tags to vast:VAST gives a root that is named neither VAST nor DAAST.
        assertNull(parse(inline(MEDIA).replace("VAST>", "vast:VAST>")));
    }

    @Test
    public void wrapperOfEitherFormatNeedsNoMedia() {
        // A wrapper's URL comes from VASTAdTagURI. It needs no media, and its tracking stays null
        // because it has no Linear.
        VastAd vast = parse("<VAST><Ad><Wrapper><VASTAdTagURI>http://127.0.0.1/next</VASTAdTagURI>" + IMP
                + "</Wrapper></Ad></VAST>");
        assertEquals("http://127.0.0.1/next", vast.getWrapperUrl().toString());
        assertNull(vast.getTrackingEvents());
        // A DAAST wrapper reads its URL from DAASTAdTagURI instead.
        VastAd daast = parse("<DAAST><Ad><Wrapper><DAASTAdTagURI>http://127.0.0.1/d</DAASTAdTagURI>" + IMP
                + "</Wrapper></Ad></DAAST>");
        assertEquals("http://127.0.0.1/d", daast.getWrapperUrl().toString());
    }

    @Test
    public void everyCreativesTrackingAndCompanionsAreRead() {
        VastAd ad = parse("<VAST><Ad><InLine>" + IMP + "<Creatives><Creative><Linear><TrackingEvents>"
                + "<Tracking event=\"start\">http://127.0.0.1/s</Tracking></TrackingEvents>" + MEDIA
                + "</Linear></Creative><Creative><Linear><TrackingEvents>"
                + "<Tracking event=\"complete\">http://127.0.0.1/c</Tracking></TrackingEvents>" + MEDIA
                + "</Linear></Creative><Creative><CompanionAds><Companion width=\"1\">"
                + "<StaticResource>http://127.0.0.1/a.png</StaticResource></Companion></CompanionAds></Creative>"
                + "<Creative><CompanionAds><Companion width=\"2\"><HTMLResource><![CDATA[<b>ad</b>]]></HTMLResource>"
                + "</Companion></CompanionAds></Creative></Creatives></InLine></Ad></VAST>");
        // The COMPLETE URL comes from the second Linear, so creatives after the first one are
        // read.
        assertEquals("http://127.0.0.1/c", ad.getTrackingEvents().getUrlMap().get(VastAd.TrackingEvent.COMPLETE).toString());
        AdCreative second = ad.getCompanions().get(1);
        assertEquals(2, second.getWidth());
        // The HTML companion's CDATA markup is kept as text in the resource's url field.
        assertEquals("<b>ad</b>", second.getResources().get(0).getUrl());
    }

    @Test
    public void unplayableMediaFailsOnceWithoutCompanionAndLaterCompanionsTakeTouches() {
        // AdView and AdPlayer need a real activity to build their views.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdView view = new AdView(activity);
        // A one-element array lets the anonymous listener count onError calls.
        int[] errors = {0};
        // The added companion has no width or height. After prepare fails on the media, onError
        // must have run exactly once and the view must hold no companions.
        VastAd ad = parse(inline(MEDIA).replace("</Creatives>", "<Creative><CompanionAds><Companion>"
                + "<StaticResource>http://127.0.0.1/a.png</StaticResource></Companion></CompanionAds></Creative></Creatives>"));
        new AdPlayer(activity, ad, view, new PlaybackListener() {
            public void onPlaybackStart() {
            }

            public void onComplete() {
            }

            public void onError() {
                errors[0]++;
            }
        }, null).prepare();
        assertEquals(1, errors[0]);
        assertFalse(view.hasCompanions());

        AdResource image = ad.getCompanions().get(0).getResources().get(0);
        // A hand-made HTML resource is used next to the parsed image to test touch handling on
        // AdView directly.
        AdResource html = new AdResource();
        html.setType(AdResource.ResourceType.HTML_RESOURCE);
        html.setUrl("<b>ad</b>");
        view.addCompanion(image, () -> { });
        view.addCompanion(html, () -> { });
        view.showCurrent();
        View web = view.findViewById(R.id.webViewCompanionAd);
        // The web companion view has a touch listener after showCurrent and none after advance.
        assertNotNull(shadowOf(web).getOnTouchListener());
        view.advance();
        assertNull(shadowOf(web).getOnTouchListener());
    }

    // ---- VastLoader

    private final AdLoadListener listener = new AdLoadListener() {
        @Override
        public void onAdLoaded(VastAd ad) {
            // A failure is stored as its enum name, so tests compare against strings such as
            // DOC_ERROR.
            result = ad;
        }

        @Override
        public void onAdLoadFailed(Enum error) {
            result = error.name();
        }
    };

    private Object load(String url) throws Exception {
        result = null;
        new VastLoader(listener).execute(url);
        // Waits up to 10 seconds; if the load never reports, result stays null.
        StubServerRun.idleUntil(() -> result != null, 10000);
        return result;
    }

    @Before
    public void serveTestDocuments() throws Exception {
        // Port 0 asks for a free port, and url and the handler read it back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // /chain/N/K: a wrapper leading to /chain/N/K+1 while K < N, then an inline ad
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            served.add(path);
            // Splitting on the leading slash puts the first path segment at p[1].
            String[] p = path.split("/");
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            String body;
            if (p[1].equals("chain")) {
                int n = Integer.parseInt(p[2]);
                int k = Integer.parseInt(p[3]);
                // For example, /chain/3/0 serves wrappers at K = 0, 1 and 2, each with its own
                // impK, and then the inline ad at K = 3: four documents and four impressions.
                body = k < n ? "<VAST><Ad><Wrapper><VASTAdTagURI>" + base + "/chain/" + n + "/" + (k + 1)
                        + "</VASTAdTagURI><Impression>" + base + "/imp" + k + "</Impression></Wrapper></Ad></VAST>"
                        : inline("<TrackingEvents><Tracking event=\"start\">" + base + "/start</Tracking></TrackingEvents>" + MEDIA);
            } else if (p[1].equals("tracked")) {
                // An outer wrapper with its own midpoint tracking that leads to /chain/2/1, which
                // is a wrapper without tracking, followed by the inline ad.
                body = "<VAST><Ad><Wrapper><VASTAdTagURI>" + base + "/chain/2/1</VASTAdTagURI>" + IMP
                        + "<Creatives><Creative><Linear><TrackingEvents><Tracking event=\"midpoint\">" + base
                        + "/mid</Tracking></TrackingEvents>" + MEDIA + "</Linear></Creative></Creatives></Wrapper></Ad></VAST>";
            } else if (p[1].equals("errorOnly")) {
                // A VAST Error next to an InLine that has no creatives.
                body = "<VAST><Error>" + base + "/err</Error><Ad><InLine>" + IMP + "</InLine></Ad></VAST>";
            } else if (p[1].equals("other")) {
                // The same inline ad, but under a root named Other.
                body = inline(MEDIA).replace("VAST>", "Other>");
            } else {
                // Any other path, such as /broken, gets an unclosed document.
                body = "<VAST><Ad>";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The content length is set up front from the UTF-8 byte count.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void stubServerWrapperLeadsToItsInlineAd() throws Exception {
        StubServerRun.start();
        VastAd ad = (VastAd) load(StubServerRun.HTTP + "/ad/tag");
        assertNull(ad.getWrapperUrl());
        assertNotNull(ad.getTrackingEvents().getItems().get(0).getUri());
        // the wrapper's impression is merged into the inline ad's
        assertEquals(2, ad.getImpressionUrls().size());
        // The wrapper's impression comes second, after the inline ad's own impression.
        assertTrue(ad.getImpressionUrls().get(1).toString().contains("from=wrapper"));
    }

    @Test
    public void wrapperChainStopsAfterFourDocuments() throws Exception {
        // Three wrappers and then the inline ad make four documents, whose impressions are merged
        // into four URLs.
        VastAd ad = (VastAd) load(url("/chain/3/0"));
        assertEquals(4, ad.getImpressionUrls().size());
        assertNotNull(ad.getTrackingEvents().getUrlMap().get(VastAd.TrackingEvent.START));

        served.clear();
        // /chain/4/0 would need five documents. The loader fails after fetching the fourth, so
        // served holds exactly four paths.
        assertEquals("TOO_MANY_REDIRECTS_ERROR", load(url("/chain/4/0")));
        assertEquals(4, served.size());

        // the outer wrapper's tracking outlives a wrapper without any
        ad = (VastAd) load(url("/tracked"));
        // The outer wrapper's midpoint URL is still on the final ad after the hop through
        // /chain/2/1, which has no tracking.
        assertEquals(url("/mid"), ad.getTrackingEvents().getUrlMap().get(VastAd.TrackingEvent.MIDPOINT).toString());
    }

    @Test
    public void loadFailuresAreReported() throws Exception {
        // /broken's unclosed document is a document error, while /other's well-formed but foreign
        // root is a parse error.
        assertEquals("DOC_ERROR", load(url("/broken")));
        assertEquals("PARSE_ERROR", load(url("/other")));
        // an error-only answer pings its error URL
        assertEquals("VAST_ERROR_TAG_ERROR", load(url("/errorOnly")));
        // The error URL is requested apart from the listener callback, so the test polls until the
        // server sees /err.
        StubServerRun.idleUntil(() -> served.contains("/err"), 5000);

        // a screen that goes away detaches its listener: the load ends quietly
        result = null;
        // /chain/0/0 answers with an inline ad at once. Detaching the listener right after execute
        // means no callback reaches it, so result is still null when the task finishes.
        VastLoader loader = new VastLoader(listener);
        loader.execute(url("/chain/0/0"));
        loader.detachListener(listener);
        StubServerRun.idleUntil(() -> loader.getStatus() == AsyncTask.Status.FINISHED, 10000);
        assertNull(result);
    }
}
