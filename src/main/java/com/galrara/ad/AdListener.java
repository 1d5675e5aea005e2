/*
 * Callback interface with a single no-argument method, onFinished.
 */
package com.galrara.ad;

public interface AdListener {

	public void onFinished();
}
