package org.pjsip.pjsua2;

/**
 * Stand-in for the pjsua2 Endpoint, the library's single instance. transportCreate binds one UDP
 * socket on any free port, whatever transport type is asked for (the stand-in speaks SIP over UDP
 * only); libStart starts its receive thread, which raises the callbacks. Codec priorities change
 * nothing and no NAT type is detected. Log messages up to the console level go to the LogWriter.
 */
public class Endpoint {
	static Endpoint instance;

	EpConfig config = new EpConfig ();
	SipStack stack;
	private final AudDevManager audDevManager = new AudDevManager ();

	public Endpoint () {
		instance = this;
	}

	public void libCreate () throws Exception {
	}

	public void libInit (EpConfig prmEpConfig) throws Exception {
		config = prmEpConfig;
	}

	/**
	 * Ignores type and cfg, so any port asked for is ignored too, and a second call throws; pjsua2
	 * creates a new transport on each call.
	 */
	public int transportCreate (pjsip_transport_type_e type, TransportConfig cfg) throws Exception {
		if (stack != null) {
			throw new Exception ("The stand-in has one transport");
		}
		stack = new SipStack (this);
		return 0;
	}

	public CodecInfoVector codecEnum () throws Exception {
		CodecInfoVector codecs = new CodecInfoVector ();
		for (String id : SipStack.CODECS) {
			codecs.add (new CodecInfo (id));
		}
		return codecs;
	}

	/**
	 * Ignored in this stub, so the SDP keeps SipStack's codec order, while pjsua2 reorders codecs
	 * and disables one given priority 0.
	 */
	public void codecSetPriority (String codecId, short priority) throws Exception {
	}

	public void libStart () throws Exception {
		if (stack == null) {
			throw new Exception ("No transport");
		}
		stack.start ();
	}

	/** Closes the transport; registrations are left to expire on the registrar. */
	public void libDestroy () throws Exception {
		if (stack != null) {
			stack.close ();
			stack = null;
		}
	}

	public void delete () {
		if (instance == this) {
			instance = null;
		}
	}

	public AudDevManager audDevManager () {
		return audDevManager;
	}

	public pj_stun_nat_type natGetType () throws Exception {
		return pj_stun_nat_type.PJ_STUN_NAT_TYPE_UNKNOWN;
	}

	void log (int level, String msg) {
		LogConfig log = config.getLogConfig ();
		if (log.writer != null && level <= log.consoleLevel) {
			boolean cr = (log.decor & pj_log_decoration.PJ_LOG_HAS_CR.swigValue ()) != 0;
			boolean newline = (log.decor & pj_log_decoration.PJ_LOG_HAS_NEWLINE.swigValue ()) != 0;
			log.writer.write (new LogEntry (msg + (cr ? "\r" : "") + (newline ? "\n" : "")));
		}
	}
}
