// Part of the stub server that stands in for the app's SIP registrar and proxy (SIP over UDP on
// loopback): a registrar that answers 200 only to digest credentials matching the password that
// the web API's register stored, a proxy between registered subscribers, a stand-in far end for
// any other number, and call(), which has the server call a registered subscriber.
// Settings (system properties, read at each use):
//   stub.sip.realm     digest realm and domain, default calls.example
//   stub.sip.ring      ms before the far end rings (180), default 300
//   stub.sip.answer    ms of ringing before the far end answers (200), default 1000
//   stub.sip.hangup    ms after answering before the far end hangs up (BYE), 0 = never (default)
//   stub.sip.busy      comma-separated numbers that answer 486 Busy Here
//   stub.sip.decline   comma-separated numbers that ring, then answer 603 Decline
//   stub.sip.noaudio   comma-separated numbers whose answer carries no usable audio (m=audio 0)
//   stub.sip.noanswer  ms before a call() that is not answered is cancelled, default 30000
//   stub.sip.refuse.<number>  a reason text: that number's REGISTER gets 580 (Precondition Failure, the code that MainActivity checks) with it
package stubserver;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

public class SipServer {
    private static final Random random = new Random();
    private static final Map<String, Binding> bindings = new HashMap<>();
    private static final Map<String, Call> calls = new HashMap<>();
    private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "sip-timer");
        t.setDaemon(true);
        return t;
    });
    private static DatagramSocket socket;
    private static String self;

    /** A registered subscriber: the Contact URI it gave and the address its REGISTER came from. */
    private static class Binding {
        String contact;
        InetSocketAddress address;
        long expires;
    }

    /**
     * One call by Call-ID. With callee set, the server proxies between caller and callee; else it
     * is the far end of the caller's INVITE, or (outgoing) calls the subscriber at caller itself.
     */
    private static class Call {
        InetSocketAddress caller, callee;
        String originalUri, forwardUri;
        Msg invite;
        String tag = newId();
        boolean outgoing, answered, done;
    }

    public static synchronized void start(int port) {
        if (socket != null) {
            return;
        }
        try {
            socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        self = "127.0.0.1:" + port;
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[65536];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                    String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                    if (!text.trim().isEmpty()) {
                        handle(Msg.parse(text), (InetSocketAddress) packet.getSocketAddress());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, "sip-server");
        thread.setDaemon(true);
        thread.start();
    }

    /** Has the far end fromNumber call the registered subscriber toNumber. */
    public static synchronized String call(String toNumber, String fromNumber) {
        Binding binding = binding(toNumber);
        if (socket == null || binding == null) {
            return "not registered";
        }
        Call c = new Call();
        c.outgoing = true;
        c.caller = binding.address;
        String domain = realm();
        Msg invite = request("INVITE", binding.contact, "<sip:" + fromNumber + "@" + domain + ">;tag=" + c.tag,
                "<sip:" + toNumber + "@" + domain + ">", newId() + "@" + domain, "1 INVITE", via());
        invite.set("Contact", "<sip:" + fromNumber + "@" + self + ">");
        sdp(invite, 40000);
        c.invite = invite;
        calls.put(invite.get("Call-ID"), c);
        // Under RFC 3261, a client over UDP resends an INVITE on a doubling timer until a response
        // comes; this one sends it once, so a lost packet leaves the call to the stub.sip.noanswer
        // CANCEL.
        send(c.caller, invite);
        later(setting("stub.sip.noanswer", 30000), () -> {
            if (!c.answered && !c.done) {
                send(c.caller, request("CANCEL", invite.uri(), invite.get("From"), invite.get("To"),
                        invite.get("Call-ID"), "1 CANCEL", invite.get("Via")));
            }
        });
        return "calling";
    }

    private static synchronized void handle(Msg m, InetSocketAddress source) {
        if (m.first.startsWith("SIP/")) {
            onResponse(m, source);
            return;
        }
        String method = m.method();
        if (method.equals("REGISTER")) {
            register(m, source);
            return;
        }
        Call c = calls.get(m.get("Call-ID"));
        if (c == null && method.equals("INVITE")) {
            c = new Call();
            c.caller = source;
            c.invite = m;
            calls.put(m.get("Call-ID"), c);
            Binding binding = binding(userOf(m.uri()));
            if (binding == null) {
                farEnd(c);
                return;
            }
            c.callee = binding.address;
            c.originalUri = m.uri();
            c.forwardUri = binding.contact;
        }
        if (c == null) {
            if (!method.equals("ACK")) {
                send(source, response(m, method.equals("OPTIONS") ? 200 : 481,
                        method.equals("OPTIONS") ? "OK" : "Call/Transaction Does Not Exist", null));
            }
            return;
        }
        if (c.callee != null) {
            proxy(c, m, source);
            return;
        }
        switch (method) {
            case "ACK":
                return;
            case "CANCEL":
                send(source, response(m, 200, "OK", c.tag));
                if (!c.answered && !c.done) {
                    finish(c, 487, "Request Terminated");
                }
                return;
            case "INVITE":
                if (tagOf(m.get("To")) == null) {
                    return; // a retransmission of the first INVITE
                }
                break;
            case "BYE":
                c.done = true;
                break;
        }
        Msg ok = response(m, 200, "OK", c.tag);
        if (method.equals("INVITE")) {
            sdp(ok, 40000);
        }
        send(source, ok);
    }

    private static void register(Msg m, InetSocketAddress source) {
        String user = userOf(m.get("To"));
        String password = Store.passwordOf(user);
        Map<String, String> auth = digest(m.get("Authorization"));
        if (password == null || auth == null || !user.equals(auth.get("username"))
                || !digestResponse(auth, "REGISTER", password).equals(auth.get("response"))) {
            Msg challenge = response(m, 401, "Unauthorized", newId());
            challenge.set("WWW-Authenticate", "Digest realm=\"" + realm() + "\", nonce=\"" + newId()
                    + "\", algorithm=MD5, qop=\"auth\"");
            send(source, challenge);
            return;
        }
        String refusal = System.getProperty("stub.sip.refuse." + user);
        if (refusal != null) {
            send(source, response(m, 580, refusal, newId()));
            return;
        }
        String contact = m.get("Contact");
        Msg ok = response(m, 200, "OK", newId());
        if (contact != null) {
            Matcher param = Pattern.compile(";\\s*expires=(\\d+)").matcher(contact.substring(Math.max(0, contact.indexOf('>'))));
            String header = m.get("Expires");
            int expires = param.find() ? Integer.parseInt(param.group(1)) : header != null ? Integer.parseInt(header.trim()) : 3600;
            if (expires == 0) {
                bindings.remove(user);
            } else if (!contact.trim().equals("*")) {
                Binding binding = new Binding();
                binding.contact = uriOf(contact);
                binding.address = source;
                binding.expires = System.currentTimeMillis() + expires * 1000L;
                // An RFC 3261 registrar keeps every Contact bound to an address of record; this
                // one keeps one binding per user, so a REGISTER from a second device replaces the
                // first, and only the newest device is reached.
                bindings.put(user, binding);
                ok.set("Contact", "<" + binding.contact + ">;expires=" + expires);
                ok.set("Expires", String.valueOf(expires));
            }
        }
        send(source, ok);
    }

    /** The stand-in far end: rings, then answers, unless the number is set busy or to decline. */
    private static void farEnd(Call c) {
        String number = userOf(c.invite.uri());
        send(c.caller, response(c.invite, 100, "Trying", null));
        long ring = setting("stub.sip.ring", 300);
        if (listed("stub.sip.busy", number)) {
            later(ring, () -> finish(c, 486, "Busy Here"));
            return;
        }
        later(ring, () -> {
            if (c.done) {
                return;
            }
            send(c.caller, response(c.invite, 180, "Ringing", c.tag));
            later(setting("stub.sip.answer", 1000), () -> {
                if (c.done) {
                    return;
                }
                if (listed("stub.sip.decline", number)) {
                    finish(c, 603, "Decline");
                    return;
                }
                Msg ok = response(c.invite, 200, "OK", c.tag);
                ok.set("Contact", "<sip:" + number + "@" + self + ">");
                sdp(ok, listed("stub.sip.noaudio", number) ? 0 : 40000);
                // Under RFC 3261, a UAS over UDP resends its 2xx to an INVITE until the ACK comes;
                // this far end sends it once, and handle() drops the ACK.
                send(c.caller, ok);
                c.answered = true;
                long hangup = setting("stub.sip.hangup", 0);
                if (hangup > 0) {
                    later(hangup, () -> {
                        if (!c.done) {
                            c.done = true;
                            send(c.caller, request("BYE", uriOf(c.invite.get("Contact")), ok.get("To"),
                                    c.invite.get("From"), c.invite.get("Call-ID"), "1 BYE", via()));
                        }
                    });
                }
            });
        });
    }

    private static void finish(Call c, int code, String reason) {
        if (!c.done) {
            c.done = true;
            // Error finals are also sent once, whereas an RFC 3261 INVITE server transaction over
            // UDP resends them until the ACK arrives.
            send(c.caller, response(c.invite, code, reason, c.tag));
        }
    }

    private static void proxy(Call c, Msg m, InetSocketAddress source) {
        String[] line = m.first.split(" ");
        if (line[1].equals(c.originalUri)) {
            m.first = line[0] + " " + c.forwardUri + " " + line[2];
        }
        m.headers.removeIf(h -> h[0].equalsIgnoreCase("Route") && h[1].contains(self));
        if (m.method().equals("INVITE") && tagOf(m.get("To")) == null) {
            m.headers.add(0, new String[] {"Record-Route", "<sip:" + self + ";lr>"});
        }
        // CANCEL and the ACK of an error carry the INVITE's branch, so they get the same one here.
        String top = m.get("Via");
        Matcher branch = Pattern.compile("branch=([^;,\\s]+)").matcher(top);
        m.headers.add(0, new String[] {"Via", "SIP/2.0/UDP " + self + ";branch=z9hG4bK"
                + md5(branch.find() ? branch.group(1) : top).substring(0, 16)});
        // An RFC 3261 proxy lowers Max-Forwards by one and answers 483 when it reaches zero; this
        // one forwards the header unchanged.
        send(source.equals(c.caller) ? c.callee : c.caller, m);
    }

    private static void onResponse(Msg m, InetSocketAddress source) {
        Call c = calls.get(m.get("Call-ID"));
        if (c == null) {
            return;
        }
        if (c.callee != null) {
            // strip the Via that proxy() added
            String[] top = m.headers.stream().filter(h -> h[0].equalsIgnoreCase("Via")).findFirst().orElse(null);
            int comma = top == null ? -1 : top[1].indexOf(',');
            if (comma >= 0) {
                top[1] = top[1].substring(comma + 1).trim();
            } else if (top != null) {
                m.headers.remove(top);
            }
            send(source.equals(c.callee) ? c.caller : c.callee, m);
            return;
        }
        int code = Integer.parseInt(m.first.split(" ")[1]);
        if (!c.outgoing || code < 200 || !m.get("CSeq").trim().endsWith("INVITE")) {
            return;
        }
        boolean success = code < 300;
        String uri = success && m.get("Contact") != null ? uriOf(m.get("Contact")) : c.invite.uri();
        send(c.caller, request("ACK", uri, m.get("From"), m.get("To"), m.get("Call-ID"), "1 ACK",
                success ? via() : c.invite.get("Via")));
        c.answered |= success;
        c.done |= !success;
    }

    private static Binding binding(String user) {
        Binding binding = bindings.get(user);
        return binding != null && binding.expires > System.currentTimeMillis() ? binding : null;
    }

    private static Map<String, String> digest(String header) {
        if (header == null || !header.trim().regionMatches(true, 0, "Digest", 0, 6)) {
            return null;
        }
        Map<String, String> values = new HashMap<>();
        Matcher matcher = Pattern.compile("(\\w+)\\s*=\\s*(\"([^\"]*)\"|[^,\\s]+)").matcher(header.trim().substring(6));
        while (matcher.find()) {
            values.put(matcher.group(1).toLowerCase(), matcher.group(3) != null ? matcher.group(3) : matcher.group(2));
        }
        return values;
    }

    private static String digestResponse(Map<String, String> auth, String method, String password) {
        String ha1 = md5(auth.get("username") + ":" + auth.get("realm") + ":" + password);
        String ha2 = md5(method + ":" + auth.get("uri"));
        String qop = auth.get("qop");
        return qop == null ? md5(ha1 + ":" + auth.get("nonce") + ":" + ha2)
                : md5(ha1 + ":" + auth.get("nonce") + ":" + auth.get("nc") + ":" + auth.get("cnonce") + ":" + qop + ":" + ha2);
    }

    private static String md5(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, hash));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Msg response(Msg request, int code, String reason, String tag) {
        Msg r = new Msg();
        r.first = "SIP/2.0 " + code + " " + reason;
        for (String[] h : request.headers) {
            if (Arrays.asList("via", "from", "to", "call-id", "cseq").contains(h[0].toLowerCase())) {
                r.headers.add(new String[] {h[0], h[1]});
            }
        }
        if (tag != null && tagOf(r.get("To")) == null) {
            r.set("To", r.get("To") + ";tag=" + tag);
        }
        return r;
    }

    private static Msg request(String method, String uri, String from, String to, String callId, String cseq, String via) {
        Msg r = new Msg();
        r.first = method + " " + uri + " SIP/2.0";
        r.set("Via", via);
        r.set("Max-Forwards", "70");
        r.set("From", from);
        r.set("To", to);
        r.set("Call-ID", callId);
        r.set("CSeq", cseq);
        return r;
    }

    private static String via() {
        return "SIP/2.0/UDP " + self + ";branch=z9hG4bK" + newId();
    }

    /**
     * RFC 3264 keeps the o= session id and raises its version in each later offer or answer of a
     * session; this stub writes a fresh random id with version 1 into every body. Nothing here
     * sends or receives RTP on the advertised port.
     */
    private static void sdp(Msg m, int audioPort) {
        m.set("Content-Type", "application/sdp");
        m.body = "v=0\r\no=- " + random.nextInt(1 << 30) + " 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
                + "m=audio " + audioPort + " RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\n";
    }

    private static void send(InetSocketAddress to, Msg m) {
        byte[] data = m.toString().getBytes(StandardCharsets.UTF_8);
        try {
            socket.send(new DatagramPacket(data, data.length, to));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void later(long ms, Runnable task) {
        timer.schedule(() -> {
            synchronized (SipServer.class) {
                task.run();
            }
        }, ms, TimeUnit.MILLISECONDS);
    }

    private static String realm() {
        return System.getProperty("stub.sip.realm", "calls.example");
    }

    private static long setting(String key, long defaultValue) {
        return Long.getLong(key, defaultValue);
    }

    private static boolean listed(String key, String number) {
        return Arrays.asList(System.getProperty(key, "").split("\\s*,\\s*")).contains(number);
    }

    private static String newId() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    private static String userOf(String uri) {
        Matcher matcher = Pattern.compile("sips?:([^@;>]+)@").matcher(uri == null ? "" : uri);
        return matcher.find() ? matcher.group(1) : "";
    }

    private static String uriOf(String header) {
        int open = header.indexOf('<');
        return open >= 0 ? header.substring(open + 1, header.indexOf('>', open)) : header.split(";")[0].trim();
    }

    private static String tagOf(String header) {
        Matcher matcher = Pattern.compile(";\\s*tag=([^;,\\s]+)").matcher(header == null ? "" : header);
        return matcher.find() ? matcher.group(1) : null;
    }

    /** A SIP message: its first line, its headers in order, and its body. */
    private static class Msg {
        String first;
        final List<String[]> headers = new ArrayList<>();
        String body = "";

        static Msg parse(String text) {
            Msg m = new Msg();
            int end = text.indexOf("\r\n\r\n");
            int skip = 4;
            if (end < 0) {
                end = text.indexOf("\n\n");
                skip = 2;
            }
            m.body = end < 0 ? "" : text.substring(end + skip);
            String[] lines = (end < 0 ? text : text.substring(0, end)).split("\r?\n");
            m.first = lines[0].trim();
            for (int i = 1; i < lines.length; i++) {
                String line = lines[i];
                int colon = line.indexOf(':');
                if (!line.isEmpty() && Character.isWhitespace(line.charAt(0)) && !m.headers.isEmpty()) {
                    String[] last = m.headers.get(m.headers.size() - 1);
                    last[1] += " " + line.trim();
                } else if (colon > 0) {
                    m.headers.add(new String[] {fullName(line.substring(0, colon).trim()), line.substring(colon + 1).trim()});
                }
            }
            return m;
        }

        private static String fullName(String name) {
            // RFC 3261 also defines the compact names e, s and k (Content-Encoding, Subject,
            // Supported); those stay as given here, so get() and set() do not find them under
            // their full names.
            int compact = "vftimlc".indexOf(name.length() == 1 ? name.toLowerCase().charAt(0) : '-');
            return compact < 0 ? name : new String[] {"Via", "From", "To", "Call-ID", "Contact", "Content-Length", "Content-Type"}[compact];
        }

        String method() {
            return first.split(" ")[0];
        }

        String uri() {
            return first.split(" ")[1];
        }

        String get(String name) {
            for (String[] h : headers) {
                if (h[0].equalsIgnoreCase(name)) {
                    return h[1];
                }
            }
            return null;
        }

        void set(String name, String value) {
            for (String[] h : headers) {
                if (h[0].equalsIgnoreCase(name)) {
                    h[1] = value;
                    return;
                }
            }
            headers.add(new String[] {name, value});
        }

        @Override
        public String toString() {
            StringBuilder text = new StringBuilder(first).append("\r\n");
            for (String[] h : headers) {
                if (!h[0].equalsIgnoreCase("Content-Length")) {
                    text.append(h[0]).append(": ").append(h[1]).append("\r\n");
                }
            }
            return text.append("Content-Length: ").append(body.getBytes(StandardCharsets.UTF_8).length)
                    .append("\r\n\r\n").append(body).toString();
        }
    }
}
