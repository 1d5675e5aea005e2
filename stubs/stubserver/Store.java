// Part of the stub server that stands in for the app's servers: the state that the web API, the
// ad server and the SIP side share. Every access holds the lock of this class.
package stubserver;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Store {

    static final SecureRandom random = new SecureRandom();

    /**
     * Subscribers are keyed by the number in E.164 form with its '+', e.g. "+447700900123": the
     * app formats the number so (PhoneNumber.formatE164) and sends it as the register "username"
     * and as the verification requests' "phone", and SipEngine uses the same string as the SIP
     * user name ("sip:+447700900123@host") and digest user name.
     */
    static final Map<String, Subscriber> subscribers = new HashMap<>();
    /** Verification values handed out, keyed by kind and number, e.g. "sms:+447700900123". */
    static final Map<String, String> pending = new HashMap<>();
    /** When each kind of verification was last handed out to a number, same keys. */
    static final Map<String, Long> requestedAt = new HashMap<>();
    /** The last SMS text or ringing number sent to each number. */
    static final Map<String, String> outbox = new HashMap<>();
    /** Ad ids handed out by the ad tag, every ad server request, and every web API request. */
    static final Set<String> ads = new HashSet<>();
    static final List<String> tracking = new ArrayList<>();
    static final List<String> requests = new ArrayList<>();

    static class Subscriber {
        String number;
        String password;
        String id;
        String name;
        String birthDate;
        String gender;
        String referredBy;
    }

    /**
     * The SIP password that register stored for the number (E.164 with '+'), or null.
     */
    public static synchronized String passwordOf(String number) {
        Subscriber subscriber = subscribers.get(number);
        return subscriber == null ? null : subscriber.password;
    }

    static Subscriber subscriberById(String id) {
        for (Subscriber subscriber : subscribers.values()) {
            if (subscriber.id.equals(id)) {
                return subscriber;
            }
        }
        return null;
    }

    /**
     * How many subscribers registered with this subscriber's id as referred_by.
     */
    static int referralCount(Subscriber referrer) {
        int count = 0;
        for (Subscriber subscriber : subscribers.values()) {
            if (referrer.id.equals(subscriber.referredBy)) {
                count++;
            }
        }
        return count;
    }

    static String randomDigits(int length) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < length; i++) {
            digits.append(random.nextInt(10));
        }
        return digits.toString();
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder hex = new StringBuilder();
        for (byte by : b) {
            hex.append(String.format("%02x", by & 0xff));
        }
        return hex.toString();
    }
}
