// Part of the stub server that stands in for the app's servers: the web API. Any path; the action
// parameter selects the request. The app's tasks POST form parameters and read JSON of the form
// {"response":{"status":"success"|"error","text":...},"extraData":...} or, for the XML tasks,
// the documents that ParamsManager, UpdateCheckTask and GetPstnPrefixesTask read.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

public class WebApi implements HttpHandler {

    private static final long cycleMillis = Long.getLong("stub.cycleMillis", 60000L);
    private static final String reverseCliPrefix = System.getProperty("stub.reverseCliPrefix", "+44207946");
    private static final int callSoftLimitSecs = Integer.getInteger("stub.callSoftLimitSecs", 3600);
    private static final String digitsConsumerKey = System.getProperty("stub.digitsConsumerKey", "stand-in-consumer-key");
    private static final String newestVersion = System.getProperty("stub.newestVersion", "1.0");
    private static final String pstnPrefixes = System.getProperty("stub.pstnPrefixes", "+39,+44");
    private static final String config = System.getProperty("stub.config", "registration_process_steps=SCD;max_sms_waiting_time=120");

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = StubServer.params(exchange);
        String action = params.get("action");
        String answer;
        synchronized (Store.class) {
            Store.requests.add(action + " " + params);
            answer = answer(action, params);
        }
        System.out.println("web api " + action + " -> " + answer);
        if (answer == null) {
            StubServer.reply(exchange, 404, "text/plain", "unknown action");
        } else {
            StubServer.reply(exchange, 200, answer.startsWith("<") ? "text/xml; charset=utf-8" : "application/json", answer);
        }
    }

    private String answer(String action, Map<String, String> params) {
        if (action == null) {
            return null;
        }
        switch (action) {
            case "request-sms":
            case "request-reversecli":
            case "attempt-digits":
                return requestVerification(action, params);
            case "register":
                return register(params);
            case "update-subscriber":
                return updateSubscriber(params);
            case "subscriber-info":
                return subscriberInfo(params);
            case "hangup-call":
            case "error-report":
            case "call-rating":
                // kept in the request log that /stub/requests reads
                return success("ok");
            case "client-config":
                return clientConfig(params.containsKey("gethash"));
            case "check-updates":
                return "<update><version>" + xml(newestVersion) + "</version></update>";
            case "get-pstn-prefixes":
                StringBuilder prefixes = new StringBuilder("<prefixes>");
                for (String prefix : pstnPrefixes.split(",")) {
                    prefixes.append("<prefix>").append(xml(prefix.trim())).append("</prefix>");
                }
                return prefixes.append("</prefixes>").toString();
            default:
                return null;
        }
    }

    /**
     * request-sms keeps the SMS with a six-digit code, request-reversecli keeps the number that
     * rings (the prefix and a four-digit PIN) and answers the prefix and the SHA-1 of its last
     * three digits, attempt-digits allows one Digits sign-in.
     */
    private String requestVerification(String action, Map<String, String> params) {
        String number = params.get("phone");
        if (!isValidNumber(number)) {
            return error("not_a_valid_number", null);
        }
        if (Store.subscribers.containsKey(number) && !"true".equals(params.get("reregister"))) {
            return error("number_taken", null);
        }
        String kind = action.substring(action.indexOf('-') + 1);
        Long last = Store.requestedAt.get(kind + ":" + number);
        long now = System.currentTimeMillis();
        if (last != null && now - last < cycleMillis) {
            return error("authentication_cycle_not_finish", String.valueOf(cycleMillis - (now - last)));
        }
        Store.requestedAt.put(kind + ":" + number, now);
        switch (kind) {
            case "sms": {
                String code = Store.randomDigits(6);
                Store.pending.put("sms:" + number, code);
                Store.outbox.put(number, "Your Galrara verification code: " + code);
                return success("sms_sent");
            }
            case "reversecli": {
                String ringing = reverseCliPrefix + Store.randomDigits(4);
                Store.pending.put("reversecli:" + number, ringing.substring(ringing.length() - 4));
                Store.outbox.put(number, ringing);
                return "{\"response\":{\"status\":\"success\",\"text\":\"call_placed\"},\"prefix_number\":"
                        + json(reverseCliPrefix) + ",\"pin_hash\":" + json(sha1(ringing.substring(ringing.length() - 3))) + "}";
            }
            default:
                Store.pending.put("digits:" + number, "");
                return success("digits_allowed");
        }
    }

    /**
     * Checks the verification code, the PIN or the Digits credentials against what was handed
     * out for the number, then stores the subscriber with its password.
     */
    private String register(Map<String, String> params) {
        String number = params.get("username");
        String password = params.get("password");
        if (number == null || password == null || password.isEmpty()) {
            return error("not_all_values_sent", null);
        }
        if (!isValidNumber(number)) {
            return error("not_a_valid_number", null);
        }
        String kind;
        boolean verified;
        if (params.containsKey("verification_code")) {
            kind = "sms";
            verified = params.get("verification_code").equals(Store.pending.get("sms:" + number));
        } else if (params.containsKey("pin_code")) {
            kind = "reversecli";
            verified = params.get("pin_code").equals(Store.pending.get("reversecli:" + number));
        } else if (params.containsKey("digitsUserId")) {
            kind = "digits";
            String authorization = params.get("X-Verify-Credentials-Authorization");
            verified = params.get("digitsUserId").equals(number.substring(1))
                    && params.containsKey("X-Auth-Service-Provider") && authorization != null
                    && authorization.contains("oauth_consumer_key=\"" + digitsConsumerKey + "\"");
        } else {
            return error("not_all_values_sent", null);
        }
        if (!Store.pending.containsKey(kind + ":" + number)) {
            return error("no_phone_number_verification", null);
        }
        if (!verified) {
            return error("phone_number_verification_failed", null);
        }
        for (String k : new String[]{"sms", "reversecli", "digits"}) {
            Store.pending.remove(k + ":" + number);
            Store.requestedAt.remove(k + ":" + number);
        }
        Store.Subscriber subscriber = Store.subscribers.get(number);
        if (subscriber == null) {
            subscriber = new Store.Subscriber();
            subscriber.number = number;
            subscriber.id = Store.randomHex(8);
            subscriber.referredBy = params.get("referred_by");
            Store.subscribers.put(number, subscriber);
        }
        subscriber.password = password;
        return success("ok");
    }

    private String updateSubscriber(Map<String, String> params) {
        String gender = params.get("gender");
        String birthDate = params.get("birth_date");
        if (gender == null || birthDate == null) {
            return error("not_all_values_sent", null);
        }
        Store.Subscriber subscriber = Store.subscribers.get(params.get("username"));
        if (subscriber == null) {
            return error("no_such_user", null);
        }
        subscriber.gender = gender;
        subscriber.birthDate = birthDate;
        return success("ok");
    }

    /**
     * data-action get returns the profile, set stores the fields sent and returns the profile. The
     * subscriber is found by id or by phone_number.
     */
    private String subscriberInfo(Map<String, String> params) {
        Store.Subscriber subscriber = params.containsKey("id") ? Store.subscriberById(params.get("id"))
                : Store.subscribers.get(params.get("phone_number"));
        if (subscriber == null) {
            return error("no_such_user", null);
        }
        if ("set".equals(params.get("data-action"))) {
            if (params.containsKey("name")) {
                subscriber.name = params.get("name");
            }
            if (params.containsKey("birth_date")) {
                subscriber.birthDate = params.get("birth_date");
            }
            if (params.containsKey("gender")) {
                subscriber.gender = params.get("gender");
            }
        }
        return "{\"response\":{\"status\":\"success\",\"text\":{\"name\":" + json(subscriber.name)
                + ",\"birth_date\":" + json(subscriber.birthDate) + ",\"gender\":" + json(subscriber.gender)
                + ",\"id\":" + json(subscriber.id) + ",\"referral_count\":" + Store.referralCount(subscriber)
                + ",\"call_soft_limit_secs\":" + callSoftLimitSecs + "}}}";
    }

    /**
     * The hash is the SHA-1 of the entries as "name=value\n" in order. With gethash only the hash
     * is sent; else the entries, with the hash on the root.
     */
    private String clientConfig(boolean hashOnly) {
        StringBuilder entries = new StringBuilder();
        StringBuilder text = new StringBuilder();
        for (String entry : config.split(";")) {
            int eq = entry.indexOf('=');
            if (eq > 0) {
                text.append(entry).append('\n');
                entries.append("<entry><name>").append(xml(entry.substring(0, eq))).append("</name><value>")
                        .append(xml(entry.substring(eq + 1))).append("</value></entry>");
            }
        }
        String hash = sha1(text.toString());
        if (hashOnly) {
            return "<config><hash>" + hash + "</hash></config>";
        }
        return "<config hash=\"" + hash + "\">" + entries + "</config>";
    }

    /**
     * E.164: '+', then 7 to 15 digits, the first not 0.
     */
    private static boolean isValidNumber(String number) {
        return number != null && number.matches("\\+[1-9][0-9]{6,14}");
    }

    private static String success(String text) {
        return "{\"response\":{\"status\":\"success\",\"text\":" + json(text) + "}}";
    }

    private static String error(String key, String extraData) {
        return "{\"response\":{\"status\":\"error\",\"text\":" + json(key) + "}"
                + (extraData == null ? "" : ",\"extraData\":" + json(extraData)) + "}";
    }

    /**
     * Lowercase hex SHA-1 of the text's ISO-8859-1 bytes, as the app's Sha1Util makes it.
     */
    static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.ISO_8859_1))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String json(String value) {
        if (value == null) {
            return "null";
        }
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') {
                quoted.append('\\').append(c);
            } else if (c < 0x20) {
                quoted.append(String.format("\\u%04x", (int) c));
            } else {
                quoted.append(c);
            }
        }
        return quoted.append('"').toString();
    }

    static String xml(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
