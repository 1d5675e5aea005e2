package com.galrara.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;

import com.galrara.fragments.LoaderDialogFragment;
import com.galrara.utils.PhoneNumber;
import com.galrara.utils.Shared;
import com.galrara.utils.XmlDownloadTask;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads configuration values, preferring provisioned overrides in shared preferences over app
 * string resources, and keeps those overrides in sync with the server by comparing hashes.
 */
public class ParamsManager {

    private String tag = ParamsManager.class.getName();

    private Context context = null;
    private Activity activity = null;
    private LoaderDialogFragment progressDialog = null;

    /**
     * This constructor doesn't handle ProgressDialog
     */
    public ParamsManager(Context ctx) {
        context = ctx;
    }

    /**
     * Only this constructor sets up the loader dialog; with the one-argument constructor
     * setProgressDialogVisible does nothing.
     */
    public ParamsManager(Context ctx, Activity a) {
        context = ctx;
        activity = a;
        progressDialog = new LoaderDialogFragment();
    }

    /**
     * Obtain configuration param first from shared preferences on hit to obtain it from app
     * resource (param string must be defined with the same name in app strings and
     * provisioning shared preferences file).
     * Works only for string config params (see integer and float version for additional params)
     */

    public String getParam(Integer configResourceId) {
        // Never returns null from the resource path, and an empty string stored in prefs counts as
        // absent, so an override cannot blank out a value.
        String returnValue;

        // webapi config params always come from string resources
        if(configResourceId == R.string.webapi_server_url ||
                configResourceId == R.string.webapi_server_test_url
        ) {
            // obtain param value from app resource
            returnValue = context.getString(configResourceId);
        }
        else {
            // get shared preferences dedicated to provisioning values
            SharedPreferences sharedPreferences = context.getSharedPreferences(Shared.PrefKey.PROVISIONING.getValue(), Context.MODE_PRIVATE);

            // resolve id of supplied param
            String resourceName = null;
            try {
                resourceName = context.getResources().getResourceEntryName(configResourceId);
            }
            catch(Resources.NotFoundException e) {
                // does nothing, resourceName is null
            }

            Log.v(tag, "getParam(" + configResourceId + "/" + resourceName + ")");

            // if there's any problem in resolving param name, or if there's
            // a null sharedPreferences reference, fallback to app param value
            if(sharedPreferences == null || resourceName == null) {
                Log.v(tag, "getParam(" + configResourceId + "/" + resourceName + ") fallback for null pref or resourceName");

                // obtain param value from apps resources
                returnValue = context.getString(configResourceId);
            }
            else {
                // obtain param value as string from shared preferences
                String prefValue = sharedPreferences.getString(resourceName, "");
                // An empty stored value falls back to the resource default.
                if(prefValue.length() == 0) {
                    Log.v(tag, "getParam(" + configResourceId + "/" + resourceName + ") value NOT found in shared prefs");

                    // obtain param value from apps resources
                    returnValue = context.getString(configResourceId);
                }
                else {
                    Log.v(tag, "getParam(" + configResourceId + "/" + resourceName + ") value found in shared prefs: " + prefValue);
                    // found param in shared prefs config
                    returnValue = prefValue;
                }
            }
        }
        return returnValue;
    }

    /**
     * Obtain configuration param as float first from shared preferences on hit to obtain it
     * from app resource (param string must be defined with the same name in app strings and
     * provisioning shared preferences file).
     */

    public Float getParamAsFloat(Integer configResourceId) {
        // Returns null when the value is missing or cannot be parsed as a float.
        Float returnValue = null;

        Log.v(tag, "getParamAsFloat(" + configResourceId + ")");

        String strValue = getParam(configResourceId);

        if(strValue == null) {
            Log.e(tag, "getParamAsFloat(" + configResourceId + ") could not find param");
        }
        else {
            try {
                returnValue = Float.parseFloat(strValue);

                Log.d(tag, "getParamAsFloat(" + configResourceId + ") value found: " + returnValue);
            } catch (NumberFormatException e) {
                Log.e(tag, "getParamAsFloat(" + configResourceId + ") failed to convert param to Integer");

                returnValue = null;
            }
        }

        return returnValue;
    }

    /**
     * Obtain configuration param as integer first from shared preferences on hit to obtain it
     * from app resource (param string must be defined with the same name in app strings and
     * provisioning shared preferences file).
     */
    public Integer getParamAsInteger(Integer configResourceId) {
        // Returns null when the value is missing or is not a plain decimal integer; for example
        // "12" gives 12, but "12.0" gives null.
        Integer returnValue = null;

        Log.v(tag, "getParamAsInteger(" + configResourceId + ")");

        String strValue = getParam(configResourceId);

        if(strValue == null) {
            Log.e(tag, "getParamAsInteger(" + configResourceId + ") could not find param");
        }
        else {
            try {
                returnValue = Integer.parseInt(strValue);

                Log.d(tag, "getParamAsInteger(" + configResourceId + ") value found: " + returnValue);
            } catch (NumberFormatException e) {
                Log.e(tag, "getParamAsInteger(" + configResourceId + ") failed to convert param to Integer");

                returnValue = null;
            }
        }

        return returnValue;
    }

    /**
     * Obtain configuration param as boolean first from shared preferences on hit to obtain
     * it from app resource (param string must be defined with the same name in app strings and
     * provisioning shared preferences file).
     */
    public Boolean getParamAsBoolean(Integer configResourceId) {
        Boolean returnValue = null;

        Log.v(tag, "getParamAsBoolean(" + configResourceId + ")");

        // obtain param as string
        String strValue = getParam(configResourceId);

        if(strValue == null) {
            Log.e(tag, "getParamAsBoolean(" + configResourceId + ") could not find param");
        }
        else {
            // parseBoolean yields true only for "true" in any letter case; any other text,
            // including "1" or "yes", yields false rather than null.
            returnValue = Boolean.parseBoolean(strValue);

            Log.d(tag, "getParamAsBoolean(" + configResourceId + ") value found: " + returnValue);
        }

        return returnValue;
    }

    /**
     * An equal hash means the stored overrides are current and only the dialog is closed. A
     * different or missing stored hash triggers a full download, identified by the FULL_NUMBER
     * stored in the provisioning prefs.
     */
    private void checkHash(String fetchedHash) {
        // get shared preferences for android
        SharedPreferences provisioningPrefs = context.getSharedPreferences(Shared.PrefKey.PROVISIONING.getValue(), Context.MODE_PRIVATE);

        Log.v(tag, "hashCallback()");
        if (provisioningPrefs == null) {
            Log.e(tag, "hashCallback() pref null");
        } else {
            String prefHash = provisioningPrefs.getString(Shared.PrefKey.PARAMS_DATA_HASH__PREF.getValue(), "");
            if (fetchedHash.equals(prefHash)) {
                Log.d(tag, "hashCallback() update NOT neeeded");

                setProgressDialogVisible(false);
            } else {
                Log.d(tag, "hashCallback() update needed");

                // fetch configuration link
                String configurationUrl = getWebApiClientConfigLink(false);

                if (configurationUrl != null) {
                    ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                    // add uid to nameValuePairs
                    nameValuePairs.add(new BasicNameValuePair("uid", context.getSharedPreferences(Shared.PrefKey.GALRARA.getValue(),
                            Context.MODE_PRIVATE).getString(Shared.PrefKey.FULL_NUMBER.getValue(), "")));

                    // start downloading xml file
                    new SaveParamsTask(this.context, nameValuePairs).execute(configurationUrl);
                }
            }
        }

    }

    /**
     * First step of the sync: downloads only the hash and hands it to checkHash.
     */
    class FetchHashTask extends XmlDownloadTask {
        private String tag = FetchHashTask.class.getName();
        private ParamsManager owner = null;

        public FetchHashTask(Context context, ParamsManager owner)
        {
            super(context);

            this.owner = owner;
        }

        @Override
        protected void onPreExecute() {
            setProgressDialogVisible(true);
        }

        /**
         * Routes the result through onDocumentLoaded so that both download paths share one
         * handler.
         */
        @Override
        protected void onPostExecute(Object document) {
            onDocumentLoaded((Document) document);
        }

        @Override
        protected void onDocumentLoaded(Document document) {
            super.onDocumentLoaded(document);

            Log.v(tag, "onPostExecute()");
            if(document == null) {
                Log.e(tag, "onPostExecute() doc null, return");

                setProgressDialogVisible(false);
            }
            else {
                // retrieve hash
                NodeList hashNodes = document.getElementsByTagName("hash");
                if(hashNodes.getLength() == 0) {
                    Log.e(tag, "onPostExecute() no entries for hash");

                    setProgressDialogVisible(false);
                }
                else {
                    // retrieve node content
                    Node hashNode = hashNodes.item(0);
                    String hash = hashNode.getTextContent();

                    Log.d(tag, "onPostExecute() hash=" + hash);

                    // check retrieved hash
                    owner.checkHash(hash);
                }
            }
        }
    }

    /**
     * Second step of the sync: downloads the full config XML and writes its entries into the
     * provisioning prefs.
     */
    class SaveParamsTask extends XmlDownloadTask
    {
        private String tag = SaveParamsTask.class.getName();

        public SaveParamsTask(Context context, ArrayList<NameValuePair> nameValuePairs)
        {
            super(context, nameValuePairs);
        }

        @Override
        protected void onPostExecute(Object document) {
            onDocumentLoaded((Document) document);
        }

        @Override
        protected void onDocumentLoaded(Document document) {
            super.onDocumentLoaded(document);

            // end function execution
            if(document == null) {
                setProgressDialogVisible(false);

                return;
            }

            // get shared preferences for android
            SharedPreferences provisioningPrefs = context.getSharedPreferences(Shared.PrefKey.PROVISIONING.getValue(), Context.MODE_PRIVATE);

            Log.v(tag, "onPostExecute()");
            if(provisioningPrefs == null) {
                Log.d(tag, "onPostExecute() pref null");

                setProgressDialogVisible(false);
            }
            else {
                // get an Editor object for writing to shared preferences file
                SharedPreferences.Editor prefsEditor = provisioningPrefs.edit();
                if(prefsEditor == null) {
                    Log.d(tag, "onPostExecute() editor null");

                    setProgressDialogVisible(false);
                }
                else {
                    // retrieve root element
                    Node root = document.getDocumentElement();
                    if(root != null) {
                        // retrieve "hash" attribute
                        if(!root.hasAttributes()) {
                            setProgressDialogVisible(false);
                        }
                        else {

                            // The root must carry a non-empty hash attribute; without it nothing
                            // is written, so the stored hash stays unchanged and the next check
                            // downloads again.
                            NamedNodeMap rootAttributes = root.getAttributes();
                            Node hashNode = rootAttributes.getNamedItem("hash");
                            String hash;
                            if (hashNode == null) {
                                setProgressDialogVisible(false);

                                return;
                            } else {
                                hash = hashNode.getNodeValue();

                                if (hash.length() == 0) {
                                    setProgressDialogVisible(false);

                                    return;
                                }
                            }

                            // loop on every entry, parse params and save to shared preferences
                            NodeList paramNodes = document.getElementsByTagName("entry");

                            // Each entry needs both a name and a value child, and only the first
                            // of each is used. Entries missing either are skipped. Existing keys
                            // not present in the document keep their old values, because the
                            // editor is never cleared.
                            for (int index = 0; index < paramNodes.getLength(); index++) {
                                // retrieve node
                                Node node = paramNodes.item(index);
                                if (node instanceof Element) {
                                    // retrieve node content
                                    Element elem_entry = (Element) node;

                                    NodeList name_nl = elem_entry.getElementsByTagName("name");
                                    NodeList value_nl = elem_entry.getElementsByTagName("value");

                                    String key = null;
                                    String value = null;

                                    // retrieve node content
                                    if (name_nl.getLength() > 0) {
                                        Node node_name = name_nl.item(0);
                                        key = node_name.getTextContent();
                                    }
                                    if (value_nl.getLength() > 0) {
                                        Node node_value = value_nl.item(0);
                                        value = node_value.getTextContent();
                                    }

                                    if ((key == null) || (value == null)) {
                                        Log.d(tag, "onPostExecute() param couldn't be parsed");
                                    } else {
                                        Log.d(tag, "onPostExecute() save param to pref: " + key + "=" + value);

                                        // write to editor object
                                        prefsEditor.putString(key, value);
                                    }
                                }
                            }

                            // update hash
                            prefsEditor.putString(Shared.PrefKey.PARAMS_DATA_HASH__PREF.getValue(), hash);

                            // commit changes
                            prefsEditor.apply();

                            // un-block activity
                            setProgressDialogVisible(false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the config URL from the server URL. For example, with country code "44" and withHash
     * true it ends in "?action=client-config&local_code=44&gethash=true". local_code is added only
     * when FULL_NUMBER in the GALRARA prefs is non-empty and yields a country code. Returns null
     * only if the prefs are null.
     */
    public String getWebApiClientConfigLink(Boolean withHash) {
        Log.v(tag, "getWebApiClientConfigLink(" + withHash + ")");

        String retval = null;

        // get SharedPreferences object
        SharedPreferences sharedPreferences = context.getSharedPreferences(Shared.PrefKey.GALRARA.getValue(), Context.MODE_PRIVATE);
        if (sharedPreferences == null) {
            Log.e(tag, "getWebApiClientConfigLink(" + withHash + ") pref null");
        }
        else {
            // base configuration link
            retval = ServerConfig.getInstance().getServerUrl()+"?action=client-config";

            // append country code param only if a full number is available into shared preferences

            String fullNumber = sharedPreferences.getString(Shared.PrefKey.FULL_NUMBER.getValue(), "");
            if(!fullNumber.isEmpty()) {
                // append webApic country code param to webApic config url
                String countryCode = PhoneNumber.getCountryCode(fullNumber);
                if(countryCode != null) {
                    retval = retval + "&local_code=" + Uri.encode(countryCode);
                }
            }

            // append gethash param to webApic config url
            if(withHash == true) {
                retval = retval + "&gethash=true";
            }

            Log.v(tag, "getWebApiClientConfigLink(" + withHash + ") return " + retval);
        }


        return retval;
    }

    public void updateParamsIfNeeded() {
        Log.v(tag, "updateParamsIfNeeded()");
        // get shared preferences for android
        SharedPreferences provisioningPrefs = context.getSharedPreferences(Shared.PrefKey.PROVISIONING.getValue(), Context.MODE_PRIVATE);
        if (provisioningPrefs != null) {
            // fetch configuration link, append "hash" param
            String uri = getWebApiClientConfigLink(true);

            if (uri != null) {
                // start downloading hash of xml file
                new FetchHashTask(this.context,this).execute(uri);
            }
        }
    }


    /**
     * Dismissing clears progressDialog, so after the first hide, later calls to show do nothing
     * for this instance.
     */
    public void setProgressDialogVisible(Boolean val) {
        Log.v(tag, "setProgressDialogVisible(" + val + ")");
        if(activity != null) {
            Log.d(tag, "setProgressDialogVisible(" + val + ") activity not null");

            if(val == true && progressDialog != null) {

                progressDialog.show(activity.getFragmentManager(), "Loader");

            }
            else {
                if(progressDialog != null) {
                    progressDialog.dismiss();

                    progressDialog = null;
                }
            }
        }
    }
}
