/*
 * Reports an error of a given type by starting an HttpRequestTask against the configured server
 * URL with the caller's parameter map.
 */
package com.galrara.app;

import com.galrara.utils.HttpRequestTask;

import java.util.HashMap;

/**
 * sends errors to the server
 */
public class ErrorReporter {

	private String errorType;
	private HashMap<String, String> params;

	public ErrorReporter (String errorType, HashMap<String, String> params) {
		this.errorType = errorType;
		this.params = params;
	}

	/**
	 * Each call starts a new request. For example, type "crash" builds "<server
	 * URL>?action=error-report&type=crash", with the type appended as given.
	 */
	public void send () {
		// build the url
		String url = ServerConfig.getInstance ().getServerUrl ()
									+ "?action=error-report"
									+ "&type="
									+ errorType;

		// send the request
		new HttpRequestTask (params).execute (url);
	}

}
