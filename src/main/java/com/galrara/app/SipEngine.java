/*
 * Owns the process-wide pjsua2 endpoint and one SIP account. start builds the library in a fixed
 * order: create, logging, user agent, STUN and name servers, init, TLS transport, codec
 * priorities, start. It returns false at the first failing step and may take a Wi-Fi lock on
 * success. register replaces any current account with a new proxied, ICE/TURN-enabled one,
 * saveAccounts writes it to a JSON file in app storage, and destroy releases the lock and tears
 * the endpoint down. The endpoint and listener list are static, so every instance shares them.
 */
package com.galrara.app;

import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.AuthCredInfoVector;
import org.pjsip.pjsua2.CodecInfoVector;
import org.pjsip.pjsua2.ContainerNode;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.JsonDocument;
import org.pjsip.pjsua2.LogConfig;
import org.pjsip.pjsua2.StringVector;
import org.pjsip.pjsua2.TransportConfig;
import org.pjsip.pjsua2.UaConfig;
import org.pjsip.pjsua2.pj_log_decoration;
import org.pjsip.pjsua2.pj_turn_tp_type;
import org.pjsip.pjsua2.pjsip_ssl_method;
import org.pjsip.pjsua2.pjsip_transport_type_e;

class SipEngine {

	static {
		// Loading openssl native libraries
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            // The OpenSSL libraries are loaded only on API levels above 22, while pjsua2 is loaded
            // on every level.
            System.loadLibrary("crypto");
            System.loadLibrary("ssl");
        }
        System.loadLibrary("pjsua2");

        System.out.println("Library loaded");
    }

	public final static String TAG = SipEngine.class.getName ();

	public static Endpoint endpoint;
	/**
	 * Static and shared by all engines; SipAccount iterates it to deliver its callbacks.
	 */
	public static List<SipEventListener> listeners;

	public SipAccount account = null;
	private AccountStore accountStore = new AccountStore ();
	private EpConfig endpointConfig = new EpConfig ();
	private TransportConfig transportConfig = new TransportConfig ();
	private final String settingsFile = "galrara.json";
	private final int logLevel = 10;
	private ConsoleLogWriter logWriter;
	private String storageDir;
	private WifiManager.WifiLock wifiLock = null;

	static {

		endpoint = new Endpoint ();
		listeners = new CopyOnWriteArrayList<SipEventListener> ();
	}

	SipEngine () {

	}

	public boolean start (boolean mainThreadOnly) {
		// Recreates the endpoint after destroy has nulled it, so start can run again on the same
		// engine.
		if (endpoint == null) {
			endpoint = new Endpoint ();
		}
		try {
			endpoint.libCreate ();
		} catch (Exception e) {
			return false;

		}

		// -------------------------------------------------------

		// Override log level setting
		endpointConfig.getLogConfig ().setLevel (logLevel);
		endpointConfig.getLogConfig ().setConsoleLevel (logLevel);

		// Set log config.
		endpointConfig.getLogConfig ().setFilename (App.getAppContext ().getFilesDir () + "/pjsua_log.txt");
		storageDir = App.getAppContext ().getFilesDir ().getPath ();

		LogConfig log_cfg = endpointConfig.getLogConfig ();
		logWriter = new ConsoleLogWriter ();
		log_cfg.setWriter (logWriter);
		// Clears the carriage-return and newline flags so each message reaches the console writer
		// without a line terminator.
		log_cfg.setDecor (log_cfg.getDecor () & ~(pj_log_decoration.PJ_LOG_HAS_CR.swigValue () |
				pj_log_decoration.PJ_LOG_HAS_NEWLINE.swigValue ()));

		UaConfig ua_cfg = endpointConfig.getUaConfig ();
		ua_cfg.setUserAgent (App.getAppContext ().getString (R.string.user_agent));
		StringVector vec = new StringVector ();
		vec.add (ServerConfig.getInstance ().getStunUrl ());
		ua_cfg.setStunServer (vec);

		// run the library on the main thread only, without worker threads
		if (mainThreadOnly) {
			ua_cfg.setThreadCnt (0);
			ua_cfg.setMainThreadOnly (true);
		}

		// Set the name servers
		StringVector nameServers_vec = new StringVector ();
		String[] nameServers =
				App.getAppContext ().getResources ().getStringArray (R.array.name_servers);
		for (String server : nameServers) {
			nameServers_vec.add (server);
		}

		ua_cfg.setNameserver (nameServers_vec);

		try {
			endpoint.libInit (endpointConfig);
		} catch (Exception e) {
			return false;
		}
		try {
			// TLS 1.2 is forced on the single transport created here, so SIP signalling goes over
			// TLS.
			transportConfig.getTlsConfig ().setMethod (pjsip_ssl_method.PJSIP_TLSV1_2_METHOD);
			endpoint.transportCreate (pjsip_transport_type_e.PJSIP_TRANSPORT_TLS, transportConfig);
		} catch (Exception e) {
			System.out.println (e);
			return false;
		}

		try {
			// Check whether the Opus codec is available
			boolean supportsOpus = false;

			CodecInfoVector vector = endpoint.codecEnum ();
			for (int i = 0; i < vector.size (); i++) {
				if (vector.get (i).getCodecId ().equals ("opus/48000/1")) {
					supportsOpus = true;
					break;
				}
			}

			// On devices with two or more cores Opus gets 255 and GSM 254. On a single core Opus
			// is set to 0 and GSM to 255. Without Opus, GSM gets 255. Speex at all three rates is
			// set to 0 in every case.
			short priority = 0;
			if (supportsOpus) {
				// This device has at least two cpu cores
				if (countCpuCores () >= 2) {
					endpoint.codecSetPriority ("opus/48000/1", (short) 255);
					priority = 254;
				} else {
					// Disable Opus on single core devices
					endpoint.codecSetPriority ("opus/48000/1", (short) 0);
					priority = 255;
				}
			} else {
				priority = 255;
			}
			endpoint.codecSetPriority ("GSM/8000/1", priority);

			endpoint.codecSetPriority ("speex/8000/1", (short) 0);
			endpoint.codecSetPriority ("speex/16000/1", (short) 0);
			endpoint.codecSetPriority ("speex/32000/1", (short) 0);
		} catch (Exception e) {
			e.printStackTrace ();
			return false;
		}

		// ---------------------------------

		try {
			endpoint.libStart ();
		} catch (Exception e) {
			return false;
		}

		acquireWifiLock ();
		return true;
	}

	private int countCpuCores () {
		// Falls back to 1 when the directory cannot be listed, since listFiles then returns null
		// and reading its length throws into the empty catch.
		int cores = 1;
		// Filter that only lists the CPU devices in the directory
		class CpuCoreFilter implements FileFilter {

			@Override
			public boolean accept (File pathname) {
				// Check if filename is "cpu", followed by a number
				if (Pattern.matches ("cpu[0-9]+", pathname.getName ())) {
					return true;
				}
				return false;
			}

		}

		try {
			// Get directory containing CPU info
			File dir = new File ("/sys/devices/system/cpu/");
			// Filter to only list the devices we care about
			File[] files = dir.listFiles (new CpuCoreFilter ());

			// Return the number of cores (virtual CPU devices)
			cores = files.length;

		} catch (Exception e) {

		}
		return cores;
	}

	private void acquireWifiLock () {
		WifiManager wifiManager =
				(WifiManager) App.getAppContext ().getSystemService (Context.WIFI_SERVICE);
		// A new lock is created on each call. It is acquired only if Wi-Fi is connected or still
		// obtaining an address at that moment.
		wifiLock = wifiManager.createWifiLock (WifiManager.WIFI_MODE_FULL, "Wifi Lock");

		WifiInfo wifiInfo = wifiManager.getConnectionInfo ();
		if (wifiInfo != null) {
			NetworkInfo.DetailedState detailedState = WifiInfo.getDetailedStateOf (wifiInfo.getSupplicantState ());
			if (detailedState == NetworkInfo.DetailedState.OBTAINING_IPADDR ||
					detailedState == NetworkInfo.DetailedState.CONNECTED) {
				if (!wifiLock.isHeld ()) {
					wifiLock.acquire ();
				}
			}
		}
	}

	private void releaseWifiLock () {
		// Releases only a held lock, so it does nothing when start never took one.
		if (wifiLock != null && wifiLock.isHeld ()) {
			wifiLock.release ();
		}
	}

	public boolean addListener (SipEventListener listener) {
		return listeners.add (listener);
	}

	public boolean removeListener (SipEventListener listener) {
		return listeners.remove (listener);
	}

	public SipAccount createAccount (AccountConfig config) {
		// On create failure the field is cleared before returning null, so a failed account is not
		// kept.
		account = new SipAccount (config);
		try {
			account.create (config);
		} catch (Exception e) {
			account = null;
			return null;
		}

		return account;
	}

	public void deleteAccount () {
		if (account != null) {
			account.delete ();
		}
		account = null;
		// Clearing the store too means saveAccounts rebuilds it from the current account.
		accountStore = null;
	}

	private void updateAccountSettings () {
		// clean it up first
		accountStore = null;

		// readd it
		AccountStore accountStore = new AccountStore ();
		// Copies only the account config reference, and the buddy list starts empty, so saved
		// files hold no buddies.
		accountStore.accountConfig = account.config;

		this.accountStore = accountStore;
	}

	/**
	 * Requires a current account: with none, updateAccountSettings throws inside the try, the
	 * error is logged and no file is written. The JsonDocument is deleted on both paths.
	 */
	public void saveAccounts () {
		String path = storageDir + "/" + settingsFile;
		JsonDocument json = new JsonDocument ();

		try {
			updateAccountSettings ();

			// Create root container
			ContainerNode root = json.writeNewArray ("accounts");

			// Writes one "Account" container into the root "accounts" array, saved as galrara.json
			// in the app files directory.
			accountStore.writeAccount (root);
			json.saveFile (path);
		} catch (Exception e) {
			Log.e ("ERROR", "unable to save file");
		}
		json.delete ();
	}

	public void destroy () {
		releaseWifiLock ();

		Runtime.getRuntime ().gc ();

		try {
			// libDestroy errors are ignored so the endpoint is still deleted and nulled, and a
			// later start builds a new one.
			endpoint.libDestroy ();
		} catch (Exception e) {

		}

		if (endpoint != null) {
			endpoint.delete ();
		}

		endpoint = null;
	}

	public SipAccount getAccount () {
		return account;
	}

	public boolean register (String username, String password, String serverUrl) {
		// Any previous account is deleted first, so each engine holds at most one account.
		deleteAccount ();

		// create account config
		AccountConfig acc_cfg = new AccountConfig ();

		// user id
		String id = "sip:" + username + "@" + serverUrl;
		acc_cfg.setIdUri (id);

		// register url
		String uri = ServerConfig.getInstance ().getProxyUrl ();
		acc_cfg.getRegConfig ().setRegistrarUri ("sip:" + uri);

		acc_cfg.getRegConfig ().setTimeoutSec (300);
		acc_cfg.getRegConfig ().setDelayBeforeRefreshSec (-1);

		acc_cfg.getNatConfig ().setContactRewriteMethod (4);

		// credentials
		AuthCredInfoVector creds = acc_cfg.getSipConfig ().getAuthCreds ();
		creds.clear ();
		// Digest credentials with realm "*", so the same username and password answer a challenge
		// from any realm.
		creds.add (new AuthCredInfo ("Digest", "*", username, 0, password));

		StringVector proxies = acc_cfg.getSipConfig ().getProxies ();
		proxies.clear ();
		proxies.add ("sip:" + uri);
		acc_cfg.getNatConfig ().setIceEnabled (true);
		acc_cfg.getNatConfig ().setTurnEnabled (true);
		// The STUN URL doubles as the TURN server, which is reached over TCP.
		String turnUrl = ServerConfig.getInstance ().getStunUrl ();

		acc_cfg.getNatConfig ().setTurnServer (turnUrl);
		acc_cfg.getNatConfig ().setTurnConnType (pj_turn_tp_type.PJ_TURN_TP_TCP);

		if (createAccount (acc_cfg) == null) {
			Log.e (TAG, "failed to create new account");

			return false;
		}

		return true;
	}

}
