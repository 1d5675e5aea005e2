/*
 * Sends one HTTP request on AsyncTask's background thread to the URL given as the first execute
 * argument, and returns a Boolean for success. Entries from the map constructor are form-encoded
 * in UTF-8 and written as the request body. The method is POST unless requestMethod has been set.
 * onPreExecute creates an in-memory output stream before doInBackground runs, and a 200 response
 * body is read into it. The connection and the response stream are kept in fields so that
 * closeConnection can release them on the success path, the error-status path and the IOException
 * path.
 */
package com.galrara.utils;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * AsyncTask implementation that performs an network operation
 * on a separate thread.
 */
public class HttpRequestTask extends AsyncTask
{
    private static final String TAG = HttpRequestTask.class.getName();
    protected String requestMethod = null;
    protected InputStream inputStream = null;
    protected OutputStream outputStream = null;
    protected HttpURLConnection connection = null;
    protected HashMap<String, String> params = null;

    @Override
    protected Object doInBackground(Object[] params)
    {
        // The first execute argument must be the URL string. A missing or non-String argument
        // throws here instead of returning false.
        return sendRequest((String) params[0]);
    }

    public HttpRequestTask(String requestMethod)
    {
        this.requestMethod = requestMethod;
    }

    /**
     * This constructor leaves requestMethod null, so sendRequest falls back to POST.
     */
    public HttpRequestTask(HashMap<String, String> params)
    {
        this.params = params;
    }

    /**
     * Builds a form-encoded body in list order, e.g. {a=1, b=x y} gives "a=1&b=x+y". A parameter
     * with a null value is left out. An empty list gives an empty string.
     */
    static String encodeParams(List<NameValuePair> paramList) throws UnsupportedEncodingException
    {
        StringBuilder encodedParams = new StringBuilder();
        boolean isFirst = true;
        for (NameValuePair param: paramList)
        {
            if (param.getValue() == null)
            {
                continue;
            }
            if (isFirst)
            {
                isFirst = false;
            }
            else
            {
                encodedParams.append("&");
            }
            encodedParams.append(URLEncoder.encode(param.getName(), "UTF-8"));
            encodedParams.append("=");
            encodedParams.append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        return encodedParams.toString();
    }

    protected Boolean sendRequest(String... urls)
    {
        try
        {
            // A malformed URL throws MalformedURLException, which is an IOException, so it is
            // caught below and the method returns false.
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();

            //add parameters
            List<NameValuePair> paramList = new ArrayList<NameValuePair>();
            if (params != null)
            {
                // HashMap iteration order is unspecified, so the pairs in the body are not in
                // insertion order.
                for (Map.Entry<String, String> param : params.entrySet())
                {
                    paramList.add(new BasicNameValuePair(param.getKey(), param.getValue()));
                }
            }

            // This must come before getOutputStream or connect, because HttpURLConnection rejects
            // a method change once it is connected.
            connection.setRequestMethod((requestMethod != null) ? requestMethod : "POST");

            // A null or empty map sends no body. A map of {"id"="7"} writes "id=7".
            if (paramList.size() > 0)
            {
                connection.setDoOutput(true);
                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(encodeParams(paramList));
                writer.flush();
                writer.close();
                os.close();
            }

            // Getting the output stream already opens the connection, and connect() does nothing
            // on an open connection, so here it only matters when there was no body.
            connection.connect();

            // getResponseCode blocks until the server answers. Any status other than 200 counts as
            // failure, including other 2xx codes such as 201.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                Log.e(TAG, "Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage());
                closeConnection();
                return false;
            }

            inputStream = connection.getInputStream();
            // outputStream is set in onPreExecute. When sendRequest runs without it, the response
            // body is left unread.
            if (outputStream != null)
            {
                // The body is read in 16 KB chunks. read returns -1 at the end of the stream.
                byte buf[] = new byte[16384];
                int ret = 0;
                while ((ret = inputStream.read(buf)) != -1)
                {
                    outputStream.write(buf, 0, ret);
                    try
                    {
                        if (outputStream != null)
                        {
                            outputStream.close();
                        }
                    }
                    catch (IOException e)
                    {
                        Log.e(TAG, "mOutputStream error catch");
                    }
                    ;
                }
            }
        }
        catch (IOException e)
        {
            // Only IOException is handled here. Other exceptions propagate out of the task.
            Log.e(TAG, e.toString());
            closeConnection();
            return false;
        }
        closeConnection();
        return true;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        // This is created on the UI thread before doInBackground starts, so the background read
        // finds it already set.
        outputStream = new ByteArrayOutputStream();
    }

    /**
     * Either field may be null, for example after a malformed URL, so each is checked before it is
     * released.
     */
    private void closeConnection()
    {
        if (inputStream != null)
        {
            try
            {
                inputStream.close();
            }
            catch (IOException e)
            {
                //close silently
            }
        }

        if (connection != null)
        {
            connection.disconnect();
        }
    }
}
