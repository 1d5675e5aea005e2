/*
 * Downloads an XML document, reads the text of its first version element and compares it with the
 * installed app's version name. When the installed version is older, it posts message 7 to
 * MainActivity's handler, if that handler exists. Otherwise nothing happens.
 */
package com.galrara.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Message;

import com.galrara.utils.Version;
import com.galrara.utils.VersionParser;
import com.galrara.utils.XmlDownloadTask;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class UpdateCheckTask extends XmlDownloadTask {

	private Version remoteVersion = null;

	@Override
	protected void onPostExecute (Object result) {
		// Routes the task's finished result into onDocumentLoaded, which expects a Document or
		// null.
		onDocumentLoaded ((Document) result);
	}

	public UpdateCheckTask (Context context) {
		super (context);
	}

	@Override
	protected void onDocumentLoaded (Document doc) {
		super.onDocumentLoaded (doc);

		// A null document leaves remoteVersion null, which skips the comparison below.
		if (doc != null) {
			NodeList nodes = doc.getElementsByTagName ("version");

			VersionParser parser = new VersionParser ();
			String version = parser.getText ((Element) nodes.item (0));

			remoteVersion = new Version (version);
		}

		if (remoteVersion != null) {
			String localVersionName = null;
			try {
				localVersionName =
						App.getAppContext ().getPackageManager ().getPackageInfo (App.getAppContext ().getPackageName (), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace ();
			}

			Version localVersion = new Version (localVersionName);

			if (localVersion != null) {
				// only notify when the local version is older
				if (localVersion.compareVersions (remoteVersion) == -1) {
					// tell the handler that a new version is available
					// This checks for a main screen's handler before sending: it is null after onDestroy.
					if (MainActivity.mainHandler != null) {
						Message m = Message.obtain (MainActivity.mainHandler, 7);
						m.sendToTarget ();
					}
				}
			}

		}
	}

}
