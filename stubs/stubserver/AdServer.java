// Part of the stub server that stands in for the app's servers: the ad server, under /ad/. The ad
// tag (/ad/tag...) answers a VAST wrapper for a new ad id that leads to /ad/inline?ad=ID, an
// inline ad with an audio media file (/ad/media.wav), tracking events, an error URL and a
// companion image (/ad/companion.png). Impression, tracking, error and click requests answer
// empty. Every request under /ad/ is recorded; /stub/tracking lists them.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.imageio.ImageIO;

public class AdServer implements HttpHandler {

    private static final int adSeconds = Integer.getInteger("stub.adSeconds", 3);
    private static final String[] events = {"start", "firstQuartile", "midpoint", "thirdQuartile", "complete", "pause", "resume"};

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = StubServer.params(exchange);
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/ad/";
        String adId = params.get("ad");
        boolean known;
        synchronized (Store.class) {
            Store.tracking.add(path + (query == null ? "" : "?" + query));
            if (path.startsWith("/ad/tag")) {
                adId = Store.randomHex(6);
                Store.ads.add(adId);
            }
            known = Store.ads.contains(adId);
        }
        System.out.println("ad server " + path + (query == null ? "" : "?" + query));
        if (path.startsWith("/ad/tag")) {
            reply(exchange, "<VAST version=\"2.0\"><Ad id=\"" + adId + "\"><Wrapper><AdSystem>stub</AdSystem>"
                    + "<VASTAdTagURI>" + base + "inline?ad=" + adId + "</VASTAdTagURI>"
                    + "<Impression>" + base + "impression?ad=" + adId + "&amp;from=wrapper</Impression>"
                    + "</Wrapper></Ad></VAST>");
        } else if (path.equals("/ad/inline") && known) {
            reply(exchange, inline(base, adId));
        } else if (path.equals("/ad/media.wav")) {
            StubServer.reply(exchange, 200, "audio/wav", wav(adSeconds));
        } else if (path.equals("/ad/companion.png")) {
            StubServer.reply(exchange, 200, "image/png", png(300, 250));
        } else if (path.matches("/ad/(impression|track|error|click|landing)")) {
            StubServer.reply(exchange, 200, "text/plain", new byte[0]);
        } else {
            StubServer.reply(exchange, 404, "text/plain", "not found");
        }
    }

    private static String inline(String base, String adId) {
        String ad = "?ad=" + adId;
        StringBuilder tracking = new StringBuilder();
        for (String event : events) {
            tracking.append("<Tracking event=\"").append(event).append("\">").append(base).append("track")
                    .append(ad).append("&amp;event=").append(event).append("</Tracking>");
        }
        return "<VAST version=\"2.0\"><Ad id=\"" + adId + "\"><InLine><AdSystem>stub</AdSystem><AdTitle>Stub ad</AdTitle>"
                + "<Error>" + base + "error" + ad + "</Error>"
                + "<Impression>" + base + "impression" + ad + "</Impression>"
                + "<Creatives><Creative><Linear>"
                + String.format("<Duration>%02d:%02d:%02d</Duration>", adSeconds / 3600, adSeconds / 60 % 60, adSeconds % 60)
                + "<TrackingEvents>" + tracking + "</TrackingEvents>"
                + "<MediaFiles><MediaFile delivery=\"progressive\" type=\"audio/wav\" width=\"0\" height=\"0\">"
                + base + "media.wav</MediaFile></MediaFiles>"
                + "</Linear></Creative><Creative><CompanionAds><Companion width=\"300\" height=\"250\">"
                + "<StaticResource creativeType=\"image/png\">" + base + "companion.png</StaticResource>"
                + "<TrackingEvents><Tracking event=\"creativeView\">" + base + "track" + ad
                + "&amp;event=companionView</Tracking></TrackingEvents>"
                + "<CompanionClickThrough>" + base + "landing" + ad + "</CompanionClickThrough>"
                + "<CompanionClickTracking>" + base + "click" + ad + "</CompanionClickTracking>"
                + "</Companion></CompanionAds></Creative></Creatives></InLine></Ad></VAST>";
    }

    private static void reply(HttpExchange exchange, String vast) throws IOException {
        StubServer.reply(exchange, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + vast);
    }

    /**
     * A 440 Hz tone, 8 kHz 8-bit mono PCM.
     */
    private static byte[] wav(int seconds) {
        int rate = 8000;
        int samples = rate * seconds;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate).putShort((short) 1)
                .putShort((short) 8).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
        for (int i = 0; i < samples; i++) {
            wav.put((byte) (128 + 40 * Math.sin(2 * Math.PI * 440 * i / rate)));
        }
        return wav.array();
    }

    /**
     * A solid blue rectangle.
     */
    private static byte[] png(int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x1565C0));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
