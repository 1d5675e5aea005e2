/*
 * Performs a blocking HTTP request, gives back the body as text and parses text into a DOM
 * document. Every failure is logged and returned as null instead of thrown, so callers must test
 * for null. The calls block, so they belong on a worker thread.
 */
package com.galrara.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.NameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Fetches XML documents over HTTP and reads them into a DOM.
 */
public class VersionParser
{
    private static final String TAG = VersionParser.class.getName();

    /**
     * GET when params is null or empty, otherwise POST with the pairs form-encoded. Returns the
     * body as UTF-8 text, or null on an I/O error or any status other than 200.
     */
    public String fetch(String url, List<NameValuePair> params)
    {
        HttpURLConnection connection = null;
        try
        {
            // Opening the connection does not send anything yet; the request goes out at
            // getOutputStream or getResponseCode.
            connection = (HttpURLConnection) new URL(url).openConnection();
            // A null or empty parameter list leaves the default method, GET, with no body.
            if (params != null && !params.isEmpty())
            {
                String body = HttpRequestTask.encodeParams(params);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream os = connection.getOutputStream();
                os.write(body.getBytes("UTF-8"));
                os.close();
            }
            // Any status other than 200, a redirect or a 204 included, gives null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                Log.e(TAG, "Server returned HTTP " + connection.getResponseCode());
                return null;
            }
            InputStream is = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;
            // The bytes are collected whole and decoded once at the end, so a multi-byte UTF-8
            // character split between two reads stays intact.
            while ((n = is.read(buf)) != -1)
            {
                out.write(buf, 0, n);
            }
            is.close();
            return out.toString("UTF-8");
        }
        catch (Exception e)
        {
            Log.e(TAG, "fetch failed: " + e);
            return null;
        }
        finally
        {
            // The connection is disconnected on every path, including the early return and the
            // catch.
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    /**
     * Returns null when the text is not well-formed XML.
     */
    public Document parseDocument(String xml)
    {
        try
        {
            // A null string also ends in the catch, because building the StringReader throws, so
            // it gives null as well.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml)));
        }
        catch (Exception e)
        {
            Log.e(TAG, "parse failed: " + e);
            return null;
        }
    }

    /**
     * The text inside the element, its children's text included.
     */
    public String getText(Element element)
    {
        return element.getTextContent();
    }
}
