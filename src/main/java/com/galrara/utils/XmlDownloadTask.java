/*
 * Downloads an XML document on AsyncTask's background thread from the URL given as the first
 * execute argument. VersionParser fetches the text, sending the optional name/value params, and
 * parses it. The resulting DOM, or null on failure, is passed to onDocumentLoaded on the UI
 * thread. onDocumentLoaded and logProgress are protected hooks that subclasses can override.
 */
package com.galrara.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.w3c.dom.Document;

/**
 * AsyncTask implementation that performs an  network operation
 * on a separate thread.
 */
public class XmlDownloadTask extends AsyncTask
{
    private static final String TAG = XmlDownloadTask.class.getName();
    protected Context context = null;
    protected ArrayList<NameValuePair> params = null;

    @Override
    protected Object doInBackground(Object[] params)
    {
        return downloadXml((String) params[0]);
    }

    @Override
    protected void onPostExecute(Object xmlDoc)
    {
        // This runs on the UI thread and receives null when fetching or parsing failed.
        onDocumentLoaded((Document)xmlDoc);
    }

    @Override
    protected void onProgressUpdate(Object[] progress)
    {
        // Only the first progress value is logged.
        logProgress((Integer[])progress);
    }

    public XmlDownloadTask()
    {
    }

    public XmlDownloadTask(Context context)
    {
        this.context = context;
    }

    public XmlDownloadTask(Context context, ArrayList<NameValuePair>
            params)
    {
        this.context = context;
        this.params = params;
    }

    protected Document downloadXml(String... urls)
    {
        String url = urls[0];
        VersionParser parser = new VersionParser();
        // params is null unless the three-argument constructor was used, and it is passed on as
        // is.
        String xml = parser.fetch(url, params);
        if (xml == null)
        {
            Log.w(TAG, "Unable to get xml");
            return null;
        }
        // Whitespace between adjacent tags is removed, so "<a>\n  <b/>" becomes "<a><b/>" and no
        // whitespace-only text nodes reach the parser.
        xml = xml.replaceAll(">\\s*<", "><");
        Log.v(TAG, xml);
        Document dom = parser.parseDocument(xml);
        if (dom == null)
        {
            Log.w(TAG, "unable to get dom");
            return null;
        }
        return dom;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
    }

    protected void logProgress(Integer... progress)
    {
        super.onProgressUpdate(progress);
        Log.d(TAG, "progress " + progress[0]);
    }

    protected void onDocumentLoaded(Document dom)
    {
        // The base implementation only logs either outcome.
        if (dom == null)
        {
            Log.e(TAG, "xml download failed reason: " + dom);
        }
        else
        {
            Log.d(TAG, "xml download successful");
        }
    }
}
