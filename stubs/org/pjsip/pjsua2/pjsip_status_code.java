/*
 * pjsip also names aliases, such as PJSIP_SC_TSX_TIMEOUT (408) and PJSIP_SC_TSX_TRANSPORT_ERROR
 * (503), and neither is defined here.
 */
package org.pjsip.pjsua2;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the pjsua2 enum pjsip_status_code (SWIG style): the SIP status codes with their
 * pjsip names; swigToEnum throws IllegalArgumentException for a code it does not know.
 */
public final class pjsip_status_code extends SwigEnum {
	private static final Map<Integer, pjsip_status_code> byValue = new HashMap<Integer, pjsip_status_code> ();

	public static final pjsip_status_code PJSIP_SC_TRYING = new pjsip_status_code ("PJSIP_SC_TRYING", 100);
	public static final pjsip_status_code PJSIP_SC_RINGING = new pjsip_status_code ("PJSIP_SC_RINGING", 180);
	public static final pjsip_status_code PJSIP_SC_CALL_BEING_FORWARDED = new pjsip_status_code ("PJSIP_SC_CALL_BEING_FORWARDED", 181);
	public static final pjsip_status_code PJSIP_SC_QUEUED = new pjsip_status_code ("PJSIP_SC_QUEUED", 182);
	public static final pjsip_status_code PJSIP_SC_PROGRESS = new pjsip_status_code ("PJSIP_SC_PROGRESS", 183);
	public static final pjsip_status_code PJSIP_SC_OK = new pjsip_status_code ("PJSIP_SC_OK", 200);
	public static final pjsip_status_code PJSIP_SC_ACCEPTED = new pjsip_status_code ("PJSIP_SC_ACCEPTED", 202);
	public static final pjsip_status_code PJSIP_SC_MULTIPLE_CHOICES = new pjsip_status_code ("PJSIP_SC_MULTIPLE_CHOICES", 300);
	public static final pjsip_status_code PJSIP_SC_MOVED_PERMANENTLY = new pjsip_status_code ("PJSIP_SC_MOVED_PERMANENTLY", 301);
	public static final pjsip_status_code PJSIP_SC_MOVED_TEMPORARILY = new pjsip_status_code ("PJSIP_SC_MOVED_TEMPORARILY", 302);
	public static final pjsip_status_code PJSIP_SC_USE_PROXY = new pjsip_status_code ("PJSIP_SC_USE_PROXY", 305);
	public static final pjsip_status_code PJSIP_SC_ALTERNATIVE_SERVICE = new pjsip_status_code ("PJSIP_SC_ALTERNATIVE_SERVICE", 380);
	public static final pjsip_status_code PJSIP_SC_BAD_REQUEST = new pjsip_status_code ("PJSIP_SC_BAD_REQUEST", 400);
	public static final pjsip_status_code PJSIP_SC_UNAUTHORIZED = new pjsip_status_code ("PJSIP_SC_UNAUTHORIZED", 401);
	public static final pjsip_status_code PJSIP_SC_PAYMENT_REQUIRED = new pjsip_status_code ("PJSIP_SC_PAYMENT_REQUIRED", 402);
	public static final pjsip_status_code PJSIP_SC_FORBIDDEN = new pjsip_status_code ("PJSIP_SC_FORBIDDEN", 403);
	public static final pjsip_status_code PJSIP_SC_NOT_FOUND = new pjsip_status_code ("PJSIP_SC_NOT_FOUND", 404);
	public static final pjsip_status_code PJSIP_SC_METHOD_NOT_ALLOWED = new pjsip_status_code ("PJSIP_SC_METHOD_NOT_ALLOWED", 405);
	public static final pjsip_status_code PJSIP_SC_NOT_ACCEPTABLE = new pjsip_status_code ("PJSIP_SC_NOT_ACCEPTABLE", 406);
	public static final pjsip_status_code PJSIP_SC_PROXY_AUTHENTICATION_REQUIRED = new pjsip_status_code ("PJSIP_SC_PROXY_AUTHENTICATION_REQUIRED", 407);
	public static final pjsip_status_code PJSIP_SC_REQUEST_TIMEOUT = new pjsip_status_code ("PJSIP_SC_REQUEST_TIMEOUT", 408);
	public static final pjsip_status_code PJSIP_SC_GONE = new pjsip_status_code ("PJSIP_SC_GONE", 410);
	public static final pjsip_status_code PJSIP_SC_CONDITIONAL_REQUEST_FAILED = new pjsip_status_code ("PJSIP_SC_CONDITIONAL_REQUEST_FAILED", 412);
	public static final pjsip_status_code PJSIP_SC_REQUEST_ENTITY_TOO_LARGE = new pjsip_status_code ("PJSIP_SC_REQUEST_ENTITY_TOO_LARGE", 413);
	public static final pjsip_status_code PJSIP_SC_REQUEST_URI_TOO_LONG = new pjsip_status_code ("PJSIP_SC_REQUEST_URI_TOO_LONG", 414);
	public static final pjsip_status_code PJSIP_SC_UNSUPPORTED_MEDIA_TYPE = new pjsip_status_code ("PJSIP_SC_UNSUPPORTED_MEDIA_TYPE", 415);
	public static final pjsip_status_code PJSIP_SC_UNSUPPORTED_URI_SCHEME = new pjsip_status_code ("PJSIP_SC_UNSUPPORTED_URI_SCHEME", 416);
	public static final pjsip_status_code PJSIP_SC_BAD_EXTENSION = new pjsip_status_code ("PJSIP_SC_BAD_EXTENSION", 420);
	public static final pjsip_status_code PJSIP_SC_EXTENSION_REQUIRED = new pjsip_status_code ("PJSIP_SC_EXTENSION_REQUIRED", 421);
	public static final pjsip_status_code PJSIP_SC_SESSION_TIMER_TOO_SMALL = new pjsip_status_code ("PJSIP_SC_SESSION_TIMER_TOO_SMALL", 422);
	public static final pjsip_status_code PJSIP_SC_INTERVAL_TOO_BRIEF = new pjsip_status_code ("PJSIP_SC_INTERVAL_TOO_BRIEF", 423);
	public static final pjsip_status_code PJSIP_SC_TEMPORARILY_UNAVAILABLE = new pjsip_status_code ("PJSIP_SC_TEMPORARILY_UNAVAILABLE", 480);
	public static final pjsip_status_code PJSIP_SC_CALL_TSX_DOES_NOT_EXIST = new pjsip_status_code ("PJSIP_SC_CALL_TSX_DOES_NOT_EXIST", 481);
	public static final pjsip_status_code PJSIP_SC_LOOP_DETECTED = new pjsip_status_code ("PJSIP_SC_LOOP_DETECTED", 482);
	public static final pjsip_status_code PJSIP_SC_TOO_MANY_HOPS = new pjsip_status_code ("PJSIP_SC_TOO_MANY_HOPS", 483);
	public static final pjsip_status_code PJSIP_SC_ADDRESS_INCOMPLETE = new pjsip_status_code ("PJSIP_SC_ADDRESS_INCOMPLETE", 484);
	public static final pjsip_status_code PJSIP_AC_AMBIGUOUS = new pjsip_status_code ("PJSIP_AC_AMBIGUOUS", 485);
	public static final pjsip_status_code PJSIP_SC_BUSY_HERE = new pjsip_status_code ("PJSIP_SC_BUSY_HERE", 486);
	public static final pjsip_status_code PJSIP_SC_REQUEST_TERMINATED = new pjsip_status_code ("PJSIP_SC_REQUEST_TERMINATED", 487);
	public static final pjsip_status_code PJSIP_SC_NOT_ACCEPTABLE_HERE = new pjsip_status_code ("PJSIP_SC_NOT_ACCEPTABLE_HERE", 488);
	public static final pjsip_status_code PJSIP_SC_BAD_EVENT = new pjsip_status_code ("PJSIP_SC_BAD_EVENT", 489);
	public static final pjsip_status_code PJSIP_SC_REQUEST_UPDATED = new pjsip_status_code ("PJSIP_SC_REQUEST_UPDATED", 490);
	public static final pjsip_status_code PJSIP_SC_REQUEST_PENDING = new pjsip_status_code ("PJSIP_SC_REQUEST_PENDING", 491);
	public static final pjsip_status_code PJSIP_SC_UNDECIPHERABLE = new pjsip_status_code ("PJSIP_SC_UNDECIPHERABLE", 493);
	public static final pjsip_status_code PJSIP_SC_INTERNAL_SERVER_ERROR = new pjsip_status_code ("PJSIP_SC_INTERNAL_SERVER_ERROR", 500);
	public static final pjsip_status_code PJSIP_SC_NOT_IMPLEMENTED = new pjsip_status_code ("PJSIP_SC_NOT_IMPLEMENTED", 501);
	public static final pjsip_status_code PJSIP_SC_BAD_GATEWAY = new pjsip_status_code ("PJSIP_SC_BAD_GATEWAY", 502);
	public static final pjsip_status_code PJSIP_SC_SERVICE_UNAVAILABLE = new pjsip_status_code ("PJSIP_SC_SERVICE_UNAVAILABLE", 503);
	public static final pjsip_status_code PJSIP_SC_SERVER_TIMEOUT = new pjsip_status_code ("PJSIP_SC_SERVER_TIMEOUT", 504);
	public static final pjsip_status_code PJSIP_SC_VERSION_NOT_SUPPORTED = new pjsip_status_code ("PJSIP_SC_VERSION_NOT_SUPPORTED", 505);
	public static final pjsip_status_code PJSIP_SC_MESSAGE_TOO_LARGE = new pjsip_status_code ("PJSIP_SC_MESSAGE_TOO_LARGE", 513);
	public static final pjsip_status_code PJSIP_SC_PRECONDITION_FAILURE = new pjsip_status_code ("PJSIP_SC_PRECONDITION_FAILURE", 580);
	public static final pjsip_status_code PJSIP_SC_BUSY_EVERYWHERE = new pjsip_status_code ("PJSIP_SC_BUSY_EVERYWHERE", 600);
	public static final pjsip_status_code PJSIP_SC_DECLINE = new pjsip_status_code ("PJSIP_SC_DECLINE", 603);
	public static final pjsip_status_code PJSIP_SC_DOES_NOT_EXIST_ANYWHERE = new pjsip_status_code ("PJSIP_SC_DOES_NOT_EXIST_ANYWHERE", 604);
	public static final pjsip_status_code PJSIP_SC_NOT_ACCEPTABLE_ANYWHERE = new pjsip_status_code ("PJSIP_SC_NOT_ACCEPTABLE_ANYWHERE", 606);

	private pjsip_status_code (String name, int value) {
		super (name, value);
		byValue.put (value, this);
	}

	public static pjsip_status_code swigToEnum (int value) {
		pjsip_status_code code = byValue.get (value);
		if (code == null) {
			throw new IllegalArgumentException ("No enum " + pjsip_status_code.class + " with value " + value);
		}
		return code;
	}
}
