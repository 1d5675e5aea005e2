/*
 * Sends each request and each 2xx only once, where pjsip's UDP transactions resend them on RFC
 * 3261 timers; a lost datagram therefore shows up only as the 408 that timers() gives once TIMEOUT
 * has passed.
 */
package org.pjsip.pjsua2;

import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the SIP core under pjsua2 (a native library that no registry serves): one UDP
 * socket per transport and one receive thread that handles every message and raises the Account
 * and Call callbacks, as pjsua2's worker thread does. It speaks plain-text SIP over UDP (RFC 3261)
 * with MD5 digest authentication (RFC 2617): REGISTER, INVITE, ACK, CANCEL, BYE and MESSAGE.
 * Requests out of a dialog go through the account's first proxy with a loose Route; requests in a
 * dialog go to the far end's Contact. There is no media: the SDP offers a fixed port. Once a call
 * is answered, its audio counts as active when the far end's SDP (its INVITE's offer, or its 2xx
 * answer) has an audio line with a port other than 0, else its media status is NONE. A request
 * with no final answer ends after 32 seconds with 408.
 */
final class SipStack implements Runnable {
	static final String[] CODECS = {"PCMU/8000/1", "PCMA/8000/1", "GSM/8000/1"};
	private static final int[] PAYLOAD_TYPES = {0, 8, 3};
	private static final long TIMEOUT = 32000;
	private static final int CALLING = 1, INCOMING = 2, EARLY = 3, CONNECTING = 4, CONFIRMED = 5, DISCONNECTED = 6;

	private final Endpoint endpoint;
	private final DatagramSocket socket;
	private final Random random = new Random ();
	private final List<Account> accounts = new ArrayList<Account> ();
	private final Map<Integer, Dialog> calls = new HashMap<Integer, Dialog> ();
	private volatile boolean running = true;

	/** One call's invite session; state holds the pjsip_inv_state value. */
	static final class Dialog {
		int id;
		boolean uas;
		Account account;
		Call call;
		String callId, localTag, remoteTag = "", localUri, remoteUri, target;
		InetSocketAddress next;
		Msg invite, lastResponse, ack;
		int cseq, state, lastCode;
		boolean provisional, hungUp, cancelPending, authTried, audio;
		long deadline;
	}

	SipStack (Endpoint endpoint) throws IOException {
		this.endpoint = endpoint;
		socket = new DatagramSocket (0);
		socket.setSoTimeout (1000);
	}

	void start () {
		Thread thread = new Thread (this, "pjsua2 stand-in worker");
		thread.setDaemon (true);
		thread.start ();
	}

	void close () {
		running = false;
		socket.close ();
	}

	@Override
	public void run () {
		byte[] buf = new byte[65535];
		while (running) {
			DatagramPacket packet = new DatagramPacket (buf, buf.length);
			Msg m = null;
			try {
				socket.receive (packet);
				String text = new String (packet.getData (), 0, packet.getLength (), StandardCharsets.UTF_8);
				endpoint.log (5, "RX " + packet.getLength () + " bytes from " + packet.getSocketAddress () + ":\n" + text);
				m = Msg.parse (text);
				if (m != null) {
					m.source = (InetSocketAddress) packet.getSocketAddress ();
				}
			} catch (SocketTimeoutException e) {
			} catch (IOException | RuntimeException e) {
				continue;
			}
			synchronized (this) {
				try {
					if (m != null && m.method != null) {
						onRequest (m);
					} else if (m != null) {
						onResponse (m);
					}
					timers ();
				} catch (Exception e) {
					e.printStackTrace ();
				}
			}
		}
	}

	// ---- accounts

	synchronized void addAccount (Account a, AccountConfig config) {
		a.config = config;
		a.stack = this;
		a.regCallId = hex (32);
		a.tag = hex (8);
		String registrar = config.getRegConfig ().registrarUri;
		// The Contact and Via address is fixed here from the local route toward the registrar;
		// pjsua2 by default rewrites its Contact from the received and rport of the registrar's
		// response, which this stub never reads.
		a.local = local (nextHop (a, registrar.isEmpty () ? config.idUri : registrar));
		accounts.add (a);
		if (!registrar.isEmpty ()) {
			register (a, config.getRegConfig ().timeoutSec, null);
		}
	}

	synchronized AccountInfo accountInfo (Account a) throws Exception {
		if (a.deleted) {
			throw new Exception ("The account is deleted");
		}
		return new AccountInfo (a.regActive);
	}

	/** Unregisters an active registration (answering its challenge too), without callbacks. */
	synchronized void deleteAccount (Account a) {
		if (a.deleted) {
			return;
		}
		a.deleted = true;
		a.refreshAt = 0;
		if (a.regActive) {
			register (a, 0, null);
		} else {
			accounts.remove (a);
		}
	}

	private void register (Account a, int expires, String[] auth) {
		String uri = a.config.getRegConfig ().registrarUri;
		a.expires = expires;
		a.authTried = auth != null;
		Msg m = request ("REGISTER", uri, a, a.regCallId, "<" + a.config.idUri + ">;tag=" + a.tag, "<" + a.config.idUri + ">", ++a.cseq);
		m.add ("Expires", String.valueOf (expires));
		if (auth != null) {
			m.add (auth[0], auth[1]);
		}
		a.deadline = System.currentTimeMillis () + TIMEOUT;
		try {
			send (m, nextHop (a, uri));
		} catch (IOException e) {
			registered (a, 503, "Service Unavailable", 0);
		}
	}

	private void onRegisterResponse (Account a, Msg m) {
		if (m.code < 200 || m.cseq () != a.cseq) {
			return;
		}
		if ((m.code == 401 || m.code == 407) && !a.authTried) {
			String[] auth = authorization (m, "REGISTER", a.config.getRegConfig ().registrarUri, a);
			if (auth != null) {
				register (a, a.expires, auth);
				return;
			}
		}
		// A 423 is reported as a failure like any other code, while pjsip's registration client
		// retries itself with the Min-Expires interval.
		int expires = 0;
		if (m.code / 100 == 2) {
			String value = m.h ("Expires");
			for (String contact : m.h ("Contact").split (",")) {
				if (contact.contains (a.local) && param (contact, "expires") != null) {
					value = param (contact, "expires");
				}
			}
			expires = value.isEmpty () ? a.expires : Integer.parseInt (value.trim ());
		}
		registered (a, m.code, m.reason, expires);
	}

	private void registered (Account a, int code, String reason, int expires) {
		a.deadline = 0;
		a.regActive = code / 100 == 2 && expires > 0;
		if (a.deleted) {
			accounts.remove (a);
			return;
		}
		int delay = a.config.getRegConfig ().delayBeforeRefreshSec;
		a.refreshAt = a.regActive ? System.currentTimeMillis () + Math.max (1, expires - delay) * 1000L : 0;
		a.onRegState (new OnRegStateParam (code, reason, expires));
	}

	// ---- calls

	synchronized void bind (Call call) {
		Dialog d = calls.get (call.id);
		if (d != null && call.account == d.account) {
			d.call = call;
		}
	}

	private Dialog dialog (Call call) throws Exception {
		Dialog d = calls.get (call.id);
		if (d == null || d.call != call) {
			throw new Exception ("Call " + call.id + " is not active");
		}
		return d;
	}

	synchronized CallInfo callInfo (Call call) throws Exception {
		Dialog d = dialog (call);
		return new CallInfo (d.uas ? pjsip_role_e.PJSIP_ROLE_UAS : pjsip_role_e.PJSIP_ROLE_UAC, d.localUri, d.remoteUri,
				d.callId, state (d.state), d.lastCode, d.audio);
	}

	synchronized boolean audioActive (Call call) {
		Dialog d = calls.get (call.id);
		return d != null && d.call == call && d.audio;
	}

	synchronized void makeCall (Call call, String uri) throws Exception {
		Account a = call.account;
		if (a == null || a.stack != this || a.deleted) {
			throw new Exception ("No account for the call");
		}
		Dialog d = new Dialog ();
		d.account = a;
		d.call = call;
		d.callId = hex (32);
		d.localTag = hex (8);
		d.localUri = "<" + a.config.idUri + ">";
		d.remoteUri = "<" + uri + ">";
		d.target = uri;
		d.next = nextHop (a, uri);
		d.state = CALLING;
		d.id = newId ();
		call.id = d.id;
		calls.put (d.id, d);
		callState (d);
		sendInvite (d, null);
	}

	private void sendInvite (Dialog d, String[] auth) {
		Msg m = request ("INVITE", d.target, d.account, d.callId, d.localUri + ";tag=" + d.localTag, d.remoteUri, ++d.cseq);
		if (auth != null) {
			m.add (auth[0], auth[1]);
		}
		m.add ("Content-Type", "application/sdp");
		m.body = sdp (d.account.local);
		d.invite = m;
		d.deadline = System.currentTimeMillis () + TIMEOUT;
		try {
			send (m, d.next);
		} catch (IOException e) {
			d.lastCode = 503;
			disconnect (d);
		}
	}

	synchronized void answer (Call call, int code) throws Exception {
		Dialog d = dialog (call);
		if (!d.uas || d.state >= CONNECTING) {
			throw new Exception ("Call " + call.id + " cannot be answered");
		}
		if (code >= 300) {
			hangup (call, code);
			return;
		}
		respond (d, code);
		d.lastCode = code;
		if (code < 200) {
			d.state = EARLY;
		} else {
			d.state = CONNECTING;
			d.audio = audioIn (d.invite.body);
			d.deadline = System.currentTimeMillis () + TIMEOUT;
		}
		callState (d);
	}

	/** Rejects an unanswered incoming call, cancels an unanswered outgoing one, else sends BYE. */
	synchronized void hangup (Call call, int code) throws Exception {
		Dialog d = dialog (call);
		if (d.uas && d.state < CONNECTING) {
			d.lastCode = code >= 300 ? code : 603;
			respond (d, d.lastCode);
			disconnect (d);
		} else if (!d.uas && d.state < CONFIRMED) {
			if (!d.hungUp) {
				d.hungUp = true;
				d.deadline = System.currentTimeMillis () + TIMEOUT;
				d.cancelPending = !d.provisional;
				if (d.provisional) {
					sendQuietly (sameTransaction (d, "CANCEL", d.invite.h ("To")), d.next);
				}
			}
		} else {
			sendQuietly (inDialog (d, "BYE", ++d.cseq), addressOf (d.target));
			disconnect (d);
		}
	}

	private void onInviteResponse (Dialog d, Msg m) {
		if (m.cseq () != d.cseq) {
			return;
		}
		String tag = param (m.h ("To"), "tag");
		if (m.code < 200) {
			d.provisional = true;
			if (d.cancelPending) {
				d.cancelPending = false;
				sendQuietly (sameTransaction (d, "CANCEL", d.invite.h ("To")), d.next);
			} else if (!d.hungUp) {
				d.deadline = 0;
				if (m.code > 100) {
					d.remoteTag = tag == null ? "" : tag;
					d.state = EARLY;
					d.lastCode = m.code;
					callState (d);
				}
			}
		} else if (m.code < 300) {
			if (d.ack == null) {
				d.remoteTag = tag == null ? "" : tag;
				d.target = m.h ("Contact").isEmpty () ? d.target : uriOf (m.h ("Contact"));
				d.ack = inDialog (d, "ACK", d.cseq);
			}
			sendQuietly (d.ack, addressOf (d.target));
			if (d.state == CONFIRMED) {
				return;
			}
			d.deadline = 0;
			d.lastCode = m.code;
			if (d.hungUp) {
				sendQuietly (inDialog (d, "BYE", ++d.cseq), addressOf (d.target));
				disconnect (d);
				return;
			}
			d.state = CONFIRMED;
			d.audio = audioIn (m.body);
			callState (d);
			mediaState (d);
		} else {
			sendQuietly (sameTransaction (d, "ACK", m.h ("To")), d.next);
			if ((m.code == 401 || m.code == 407) && !d.authTried && !d.hungUp) {
				String[] auth = authorization (m, "INVITE", d.target, d.account);
				if (auth != null) {
					d.authTried = true;
					d.provisional = false;
					sendInvite (d, auth);
					return;
				}
			}
			// A 3xx also ends the call here, where pjsua2 asks the application through
			// onCallRedirected.
			d.lastCode = m.code;
			disconnect (d);
		}
	}

	private void onRequest (Msg m) {
		String toTag = param (m.h ("To"), "tag");
		Dialog d = null;
		for (Dialog c : calls.values ()) {
			if (c.callId.equals (m.h ("Call-ID")) && (toTag == null ? c.uas : toTag.equals (c.localTag))) {
				d = c;
			}
		}
		if (m.method.equals ("INVITE")) {
			if (d != null && toTag == null) {
				sendQuietly (d.lastResponse, m.source);
			} else if (d != null) {
				// A re-INVITE gets the same fixed SDP and raises no callback, where pjsua2
				// renegotiates the media and calls onCallMediaState.
				Msg r = reply (m, 200, d.localTag);
				r.add ("Contact", contact (d.account));
				r.add ("Content-Type", "application/sdp");
				r.body = sdp (d.account.local);
				sendQuietly (r, m.source);
			} else {
				incoming (m);
			}
		} else if (m.method.equals ("ACK")) {
			if (d != null && d.state == CONNECTING) {
				d.deadline = 0;
				d.state = CONFIRMED;
				callState (d);
				mediaState (d);
			}
		} else if (d == null && (m.method.equals ("CANCEL") || m.method.equals ("BYE"))) {
			sendQuietly (reply (m, 481, null), m.source);
		} else if (m.method.equals ("CANCEL")) {
			sendQuietly (reply (m, 200, d.localTag), m.source);
			if (d.state < CONNECTING) {
				d.lastCode = 487;
				respond (d, 487);
				disconnect (d);
			}
		} else if (m.method.equals ("BYE")) {
			sendQuietly (reply (m, 200, null), m.source);
			disconnect (d);
		} else if (m.method.equals ("MESSAGE") && account () != null) {
			sendQuietly (reply (m, 200, hex (8)), m.source);
			account ().onInstantMessage (new OnInstantMessageParam (withoutTag (m.h ("From")), withoutTag (m.h ("To")),
					m.h ("Contact"), m.h ("Content-Type"), m.body));
		} else {
			// OPTIONS gets 501 here like any unknown method, while pjsua answers OPTIONS itself
			// with 200.
			sendQuietly (reply (m, m.method.equals ("MESSAGE") ? 480 : 501, null), m.source);
		}
	}

	/** A new INVITE: 100 Trying, then Account.onIncomingCall with the call id. */
	private void incoming (Msg m) {
		Account a = account ();
		if (a == null) {
			sendQuietly (reply (m, 480, hex (8)), m.source);
			return;
		}
		Dialog d = new Dialog ();
		d.uas = true;
		d.account = a;
		d.callId = m.h ("Call-ID");
		d.localTag = hex (8);
		String tag = param (m.h ("From"), "tag");
		d.remoteTag = tag == null ? "" : tag;
		d.localUri = withoutTag (m.h ("To"));
		d.remoteUri = withoutTag (m.h ("From"));
		d.target = uriOf (m.h ("Contact").isEmpty () ? m.h ("From") : m.h ("Contact"));
		d.invite = m;
		d.state = INCOMING;
		d.id = newId ();
		calls.put (d.id, d);
		d.lastCode = 100;
		respond (d, 100);
		a.onIncomingCall (new OnIncomingCallParam (d.id));
	}

	private void onResponse (Msg m) {
		String callId = m.h ("Call-ID");
		if (m.cseqMethod ().equals ("REGISTER")) {
			for (Account a : new ArrayList<Account> (accounts)) {
				if (a.regCallId.equals (callId)) {
					onRegisterResponse (a, m);
				}
			}
		} else if (m.cseqMethod ().equals ("INVITE")) {
			for (Dialog d : new ArrayList<Dialog> (calls.values ())) {
				if (!d.uas && d.callId.equals (callId)) {
					onInviteResponse (d, m);
				}
			}
		}
	}

	private void timers () {
		long now = System.currentTimeMillis ();
		for (Account a : new ArrayList<Account> (accounts)) {
			if (a.deadline > 0 && now > a.deadline) {
				registered (a, 408, "Request Timeout", 0);
			} else if (a.refreshAt > 0 && now > a.refreshAt) {
				a.refreshAt = 0;
				register (a, a.config.getRegConfig ().timeoutSec, null);
			}
		}
		for (Dialog d : new ArrayList<Dialog> (calls.values ())) {
			if (d.deadline > 0 && now > d.deadline) {
				// A 2xx that got no ACK within TIMEOUT ends the call with BYE; unlike pjsip,
				// nothing resent that 2xx in the meantime.
				if (d.state == CONNECTING) {
					sendQuietly (inDialog (d, "BYE", ++d.cseq), addressOf (d.target));
				}
				d.lastCode = 408;
				disconnect (d);
			}
		}
	}

	private void disconnect (Dialog d) {
		d.state = DISCONNECTED;
		d.deadline = 0;
		d.audio = false;
		callState (d);
		calls.remove (d.id);
	}

	private void callState (Dialog d) {
		if (d.call != null) {
			d.call.onCallState (new OnCallStateParam ());
		}
	}

	private void mediaState (Dialog d) {
		if (d.call != null) {
			d.call.onCallMediaState (new OnCallMediaStateParam ());
		}
	}

	private static pjsip_inv_state state (int value) {
		pjsip_inv_state[] states = {null, pjsip_inv_state.PJSIP_INV_STATE_CALLING, pjsip_inv_state.PJSIP_INV_STATE_INCOMING,
				pjsip_inv_state.PJSIP_INV_STATE_EARLY, pjsip_inv_state.PJSIP_INV_STATE_CONNECTING,
				pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED};
		return states[value];
	}

	private int newId () {
		int id = 0;
		while (calls.containsKey (id)) {
			id++;
		}
		return id;
	}

	/** The account that takes incoming requests: the first one not deleted. */
	private Account account () {
		for (Account a : accounts) {
			if (!a.deleted) {
				return a;
			}
		}
		return null;
	}

	// ---- messages

	private Msg request (String method, String uri, Account a, String callId, String from, String to, int cseq) {
		Msg m = new Msg ();
		m.method = method;
		m.uri = uri;
		m.add ("Via", "SIP/2.0/UDP " + a.local + ";rport;branch=z9hG4bK" + hex (16));
		m.add ("Max-Forwards", "70");
		for (String proxy : a.config.getSipConfig ().getProxies ()) {
			m.add ("Route", "<" + proxy + (proxy.contains (";lr") ? "" : ";lr") + ">");
		}
		m.add ("From", from);
		m.add ("To", to);
		m.add ("Call-ID", callId);
		m.add ("CSeq", cseq + " " + method);
		m.add ("Contact", contact (a));
		m.add ("User-Agent", endpoint.config.getUaConfig ().userAgent);
		return m;
	}

	/** A request in the dialog, sent straight to the far end's Contact. */
	private Msg inDialog (Dialog d, String method, int cseq) {
		Msg m = new Msg ();
		m.method = method;
		m.uri = d.target;
		m.add ("Via", "SIP/2.0/UDP " + d.account.local + ";rport;branch=z9hG4bK" + hex (16));
		m.add ("Max-Forwards", "70");
		m.add ("From", d.localUri + ";tag=" + d.localTag);
		m.add ("To", d.remoteUri + (d.remoteTag.isEmpty () ? "" : ";tag=" + d.remoteTag));
		m.add ("Call-ID", d.callId);
		m.add ("CSeq", cseq + " " + method);
		m.add ("User-Agent", endpoint.config.getUaConfig ().userAgent);
		return m;
	}

	/** CANCEL, or ACK to a failure, in the INVITE's own transaction. */
	private Msg sameTransaction (Dialog d, String method, String to) {
		Msg m = new Msg ();
		m.method = method;
		m.uri = d.invite.uri;
		for (String[] h : d.invite.headers) {
			if (h[0].matches ("Via|Max-Forwards|Route|From|Call-ID")) {
				m.add (h[0], h[1]);
			}
		}
		m.add ("To", to);
		m.add ("CSeq", d.cseq + " " + method);
		return m;
	}

	private Msg reply (Msg req, int code, String toTag) {
		Msg r = new Msg ();
		r.code = code;
		r.reason = reason (code);
		for (String[] h : req.headers) {
			if (h[0].equals ("Via")) {
				r.add ("Via", h[1]);
			}
		}
		String to = req.h ("To");
		r.add ("From", req.h ("From"));
		r.add ("To", toTag != null && param (to, "tag") == null ? to + ";tag=" + toTag : to);
		r.add ("Call-ID", req.h ("Call-ID"));
		r.add ("CSeq", req.h ("CSeq"));
		return r;
	}

	/** Answers the dialog's INVITE; 1xx and 2xx carry the Contact, 2xx the SDP answer. */
	private void respond (Dialog d, int code) {
		Msg r = reply (d.invite, code, code == 100 ? null : d.localTag);
		if (code > 100 && code < 300) {
			r.add ("Contact", contact (d.account));
		}
		if (code / 100 == 2) {
			r.add ("Content-Type", "application/sdp");
			r.body = sdp (d.account.local);
		}
		d.lastResponse = r;
		sendQuietly (r, d.invite.source);
	}

	private String contact (Account a) {
		String user = uriOf (a.config.idUri);
		user = user.contains ("@") ? user.substring (user.indexOf (':') + 1, user.indexOf ('@')) + "@" : "";
		return "<sip:" + user + a.local + ">";
	}

	/** True when the SDP has an audio line with a usable port, as "m=audio 4000 RTP/AVP 0". */
	private static boolean audioIn (String sdp) {
		Matcher m = Pattern.compile ("(?m)^m=audio (\\d+)").matcher (sdp);
		return m.find () && Integer.parseInt (m.group (1)) > 0;
	}

	private String sdp (String local) {
		String host = local.substring (0, local.lastIndexOf (':'));
		long session = System.currentTimeMillis () / 1000;
		StringBuilder sb = new StringBuilder ("v=0\r\no=- " + session + " " + session + " IN IP4 " + host + "\r\ns=-\r\nc=IN IP4 "
				+ host + "\r\nt=0 0\r\nm=audio 4000 RTP/AVP");
		for (int pt : PAYLOAD_TYPES) {
			sb.append (' ').append (pt);
		}
		sb.append ("\r\n");
		for (int i = 0; i < CODECS.length; i++) {
			sb.append ("a=rtpmap:").append (PAYLOAD_TYPES[i]).append (' ')
					.append (CODECS[i], 0, CODECS[i].lastIndexOf ('/')).append ("\r\n");
		}
		return sb.append ("a=sendrecv\r\n").toString ();
	}

	/** The digest answer to a 401 or 407 from the account's credentials, or null when none fits. */
	private String[] authorization (Msg challenge, String method, String uri, Account a) {
		boolean proxy = challenge.code == 407;
		String header = challenge.h (proxy ? "Proxy-Authenticate" : "WWW-Authenticate");
		if (!header.regionMatches (true, 0, "Digest", 0, 6)) {
			return null;
		}
		Map<String, String> p = new HashMap<String, String> ();
		Matcher matcher = Pattern.compile ("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|([^\\s,]+))").matcher (header.substring (6));
		while (matcher.find ()) {
			p.put (matcher.group (1).toLowerCase (), matcher.group (2) != null ? matcher.group (2) : matcher.group (3));
		}
		String realm = p.containsKey ("realm") ? p.get ("realm") : "";
		String nonce = p.get ("nonce");
		AuthCredInfo cred = null;
		for (AuthCredInfo c : a.config.getSipConfig ().getAuthCreds ()) {
			if (cred == null && ("*".equals (c.realm) || realm.equals (c.realm))) {
				cred = c;
			}
		}
		if (cred == null || nonce == null) {
			return null;
		}
		String ha1 = cred.dataType == 1 ? cred.data : md5 (cred.username + ":" + realm + ":" + cred.data);
		String ha2 = md5 (method + ":" + uri);
		String value = "Digest username=\"" + cred.username + "\", realm=\"" + realm + "\", nonce=\"" + nonce
				+ "\", uri=\"" + uri + "\", algorithm=MD5";
		boolean qopAuth = false;
		for (String qop : (p.containsKey ("qop") ? p.get ("qop") : "").split (",")) {
			qopAuth |= qop.trim ().equals ("auth");
		}
		if (qopAuth) {
			String cnonce = hex (16);
			value += ", qop=auth, nc=00000001, cnonce=\"" + cnonce + "\", response=\""
					+ md5 (ha1 + ":" + nonce + ":00000001:" + cnonce + ":auth:" + ha2) + "\"";
		} else {
			value += ", response=\"" + md5 (ha1 + ":" + nonce + ":" + ha2) + "\"";
		}
		if (p.containsKey ("opaque")) {
			value += ", opaque=\"" + p.get ("opaque") + "\"";
		}
		return new String[] {proxy ? "Proxy-Authorization" : "Authorization", value};
	}

	private void send (Msg m, InetSocketAddress to) throws IOException {
		if (to.isUnresolved ()) {
			throw new UnknownHostException (to.getHostString ());
		}
		String text = m.toString ();
		byte[] data = text.getBytes (StandardCharsets.UTF_8);
		endpoint.log (5, "TX " + data.length + " bytes to " + to + ":\n" + text);
		socket.send (new DatagramPacket (data, data.length, to));
	}

	private void sendQuietly (Msg m, InetSocketAddress to) {
		try {
			send (m, to);
		} catch (IOException e) {
			endpoint.log (2, "Unable to send to " + to + ": " + e);
		}
	}

	/** The first proxy of the account, else the URI's own host. */
	private static InetSocketAddress nextHop (Account a, String uri) {
		StringVector proxies = a.config.getSipConfig ().getProxies ();
		return addressOf (proxies.isEmpty () ? uri : proxies.get (0));
	}

	/** Host and port of the socket's address toward dest, as Via and Contact give them. */
	private String local (InetSocketAddress dest) {
		String host = InetAddress.getLoopbackAddress ().getHostAddress ();
		try {
			DatagramSocket probe = new DatagramSocket ();
			try {
				probe.connect (dest);
				host = probe.getLocalAddress ().getHostAddress ();
			} finally {
				probe.close ();
			}
		} catch (Exception e) {
		}
		return host + ":" + socket.getLocalPort ();
	}

	static InetSocketAddress addressOf (String uri) {
		String s = uriOf (uri);
		s = s.substring (s.indexOf (':') + 1);
		s = s.substring (s.indexOf ('@') + 1);
		int colon = s.lastIndexOf (':');
		return colon < 0 ? new InetSocketAddress (s, 5060)
				: new InetSocketAddress (s.substring (0, colon), Integer.parseInt (s.substring (colon + 1)));
	}

	/** The URI in a header value: inside the angle brackets, else up to the parameters. */
	static String uriOf (String value) {
		int lt = value.indexOf ('<');
		if (lt >= 0) {
			return value.substring (lt + 1, value.indexOf ('>', lt));
		}
		int semi = value.indexOf (';');
		return (semi < 0 ? value : value.substring (0, semi)).trim ();
	}

	/** A header parameter after the URI (tag, expires, branch), "" when it has no value, null when absent. */
	static String param (String value, String name) {
		for (String p : value.substring (value.lastIndexOf ('>') + 1).split (";")) {
			String[] kv = p.trim ().split ("=", 2);
			if (kv[0].equalsIgnoreCase (name)) {
				return kv.length > 1 ? kv[1].trim () : "";
			}
		}
		return null;
	}

	private static String withoutTag (String value) {
		return value.replaceAll (";\\s*tag=[^;]*", "");
	}

	private static String reason (int code) {
		if (code == 200) {
			return "OK";
		}
		try {
			StringBuilder sb = new StringBuilder ();
			for (String word : pjsip_status_code.swigToEnum (code).toString ().substring (9).split ("_")) {
				sb.append (sb.length () == 0 ? "" : " ").append (word.charAt (0)).append (word.substring (1).toLowerCase ());
			}
			return sb.toString ();
		} catch (IllegalArgumentException e) {
			return "Unknown";
		}
	}

	private static String md5 (String s) {
		try {
			byte[] digest = MessageDigest.getInstance ("MD5").digest (s.getBytes (StandardCharsets.UTF_8));
			return String.format ("%032x", new BigInteger (1, digest));
		} catch (Exception e) {
			throw new IllegalStateException (e);
		}
	}

	private String hex (int digits) {
		StringBuilder sb = new StringBuilder ();
		for (int i = 0; i < digits; i++) {
			sb.append (Character.forDigit (random.nextInt (16), 16));
		}
		return sb.toString ();
	}

	/** A SIP message: request or response line, headers in order (compact names expanded), body. */
	static final class Msg {
		String method, uri, reason;
		int code;
		final List<String[]> headers = new ArrayList<String[]> ();
		String body = "";
		InetSocketAddress source;

		static Msg parse (String text) {
			int split = text.indexOf ("\r\n\r\n");
			String[] lines = (split < 0 ? text : text.substring (0, split)).split ("\r\n");
			String[] first = lines[0].split (" ", 3);
			if (first.length < 2) {
				return null;
			}
			Msg m = new Msg ();
			if (first[0].startsWith ("SIP/")) {
				m.code = Integer.parseInt (first[1]);
				m.reason = first.length > 2 ? first[2] : "";
			} else {
				m.method = first[0];
				m.uri = first[1];
			}
			for (int i = 1; i < lines.length; i++) {
				int colon = lines[i].indexOf (':');
				if (colon > 0) {
					m.add (lines[i].substring (0, colon).trim (), lines[i].substring (colon + 1).trim ());
				}
			}
			m.body = split < 0 ? "" : text.substring (split + 4);
			return m;
		}

		Msg add (String name, String value) {
			String[] compact = {"v", "Via", "f", "From", "t", "To", "i", "Call-ID", "m", "Contact", "l", "Content-Length", "c", "Content-Type"};
			for (int i = 0; i < compact.length; i += 2) {
				if (name.equalsIgnoreCase (compact[i]) || name.equalsIgnoreCase (compact[i + 1])) {
					name = compact[i + 1];
				}
			}
			headers.add (new String[] {name, value});
			return this;
		}

		/** The header's values joined by commas, "" when absent. */
		String h (String name) {
			StringBuilder sb = new StringBuilder ();
			for (String[] h : headers) {
				if (h[0].equalsIgnoreCase (name)) {
					sb.append (sb.length () == 0 ? "" : ", ").append (h[1]);
				}
			}
			return sb.toString ();
		}

		int cseq () {
			return Integer.parseInt (h ("CSeq").trim ().split ("\\s+")[0]);
		}

		String cseqMethod () {
			String[] cseq = h ("CSeq").trim ().split ("\\s+");
			return cseq.length > 1 ? cseq[1] : "";
		}

		@Override
		public String toString () {
			StringBuilder sb = new StringBuilder (method != null ? method + " " + uri + " SIP/2.0" : "SIP/2.0 " + code + " " + reason);
			sb.append ("\r\n");
			for (String[] h : headers) {
				if (!h[0].equals ("Content-Length")) {
					sb.append (h[0]).append (": ").append (h[1]).append ("\r\n");
				}
			}
			sb.append ("Content-Length: ").append (body.getBytes (StandardCharsets.UTF_8).length).append ("\r\n\r\n");
			return sb.append (body).toString ();
		}
	}
}
