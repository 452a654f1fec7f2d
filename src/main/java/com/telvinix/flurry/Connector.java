/*
 * Fetches a device's rewarded-install records from the Flurry rewards service over HTTPS and turns
 * the XML reply into FlurryReward objects. The constructor prepares one HTTP client with 5-second
 * timeouts and one SAX reader, and both last for the object's lifetime. getRewards checks
 * connectivity, builds the query URL, downloads the body as a string, then parses it with a fresh
 * RewardParser set on the shared reader. closeConnection shuts down the client's connection
 * manager and belongs after the last request.
 */
package com.telvinix.flurry;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.telvinix.diag.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Communication point for working with FlurryRewardAPI.
 * 
 */
public class Connector {

    private static final String	TAG			= "FlurryRewardAPI";

    /**
     * Used only to reach the connectivity service in CheckNetworkStatus.
     */
    private Context				mContext	= null;
    private DefaultHttpClient	mHttpClient	= null;

    //define server
    public final String			ServerName	= "api.flurry.com";
    public final String			ServerPath	= "/rewards/Installs";
    public final String			Server		= "https://" + ServerName + ServerPath;

    //define parameters
    public final String			param_apiAccessCode			= "apiAccessCode";
    public final String			param_apiKey				= "apiKey";
    public final String			param_UDID					= "UDID";
    public final String			param_phoneIdPrefix			= "phoneIdPrefix";
    /**
     * A fixed value sent with every query as the phoneIdPrefix parameter.
     */
    public final String			param_phoneIdPrefix_value	= "AND";

    //define timeouts for server connection
    public final int			TIMEOUT_CONNECTION			= 5000;
    /**
     * Both values are in milliseconds: 5000 ms to open the connection, and 5000 ms of silence
     * while reading before the request fails.
     */
    public final int			TIMEOUT_SOCKET				= 5000;

    private XMLReader			mXMLReader					= null;

    /**
     * C'tor.
     * 
     * @param context
     *            - reference to application context
     */
    public Connector(Context context) {
        mContext = context;
        mHttpClient = new DefaultHttpClient();
        HttpParams httpParameters = mHttpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_CONNECTION);
        HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_SOCKET);
        // Stops the client from adding an Expect: 100-continue header, so the request does not
        // wait for an interim server reply.
        mHttpClient.getParams().setParameter("http.protocol.expect-continue", false);
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            // This reader is reused by every getRewards call, and each call swaps in a new content
            // handler, so one Connector should not parse two replies at once.
            mXMLReader = sp.getXMLReader();
            // do not resolve external entities in server responses
            mXMLReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            mXMLReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
    }

    /**
     * Close connection.
     */
    public void closeConnection() {
        Log.d(TAG, "shutdown connection");
        if (mHttpClient != null && mHttpClient.getConnectionManager() != null) {
            // After shutdown the client's connection manager no longer serves requests, so a new
            // Connector is needed for another fetch.
            mHttpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Check connection to the network.
     * 
     * @return state of connection
     */
    public boolean CheckNetworkStatus() {
        boolean rv = false;
        ConnectivityManager connMgr = (ConnectivityManager)mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
        // Only a network in the CONNECTED state counts; a connecting or absent network gives
        // false.
        if (activeNetwork != null && activeNetwork.getState() == NetworkInfo.State.CONNECTED) {
            rv = true;
        }
        return rv;
    }

    private boolean isNetworkAvailable() throws Exception {
        if (!CheckNetworkStatus()) {
            // Turns the status check into an exception, so getRewards stops before any request is
            // sent while offline.
            throw new Exception();
        }
        return true;
    }

    private String getResourcesFromResponse(Uri Url) throws Exception {
        String Response = "";

        Log.d(TAG, "Request to server - " + Url);
        HttpGet request = new HttpGet(Url.toString());
        // Asks the server for XML, the format that getRewards parses.
        request.setHeader("Accept", "application/xml");
        HttpResponse httpResponse;
        try {
            httpResponse = mHttpClient.execute(request);
            Log.d(TAG, "Request to server - " + Url + " ended");

            InputStream Response_XML = httpResponse.getEntity().getContent();
            Response = convertStreamToString(Response_XML);
        } catch (Exception e) {
            Log.e(TAG, "Exeption during request execution", e);
            // Any failure, including a timeout, is logged and rethrown wrapped, so callers see a
            // plain Exception with the cause attached.
            throw new Exception(e);
        }
        return Response;

    }

    private String convertStreamToString(InputStream is) throws IOException {

        String ReturnString = "";

        if (is != null) {
            StringBuilder sb = new StringBuilder();
            String line;

            try {
                BufferedReader reader;

                reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                // readLine strips line terminators and the lines are joined without a separator.
                // For example, a reply of "<a>" and "</a>" on two lines becomes "<a></a>", which
                // still parses as the same XML.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
            } finally {
                // Closed in finally so the stream is released even when reading fails.
                is.close();
            }
            ReturnString = sb.toString();
        } else {
            // A null stream yields an empty string, which the parser then receives as its input.
            Log.d(TAG, "Empty response");
        }

        return ReturnString;
    }

    /**
     * Get list of rewarded installs
     * 
     * @param apiAccessCode
     *            - AppCode
     * @param apiKey
     *            - Api Key
     * @param UUID
     *            - phone ID
     * @return - list for FlurryReward
     */
    public List<FlurryReward> getRewards(String apiAccessCode, String apiKey, String UUID)
            throws Exception {
        isNetworkAvailable();
 
        // For example, code "c", key "k" and UUID "u" give the path /rewards/Installs on
        // api.flurry.com with the query apiAccessCode=c&apiKey=k&UDID=u&phoneIdPrefix=AND.
        // appendQueryParameter percent-encodes each value.
        Uri Url = new Uri.Builder().scheme("https").authority(ServerName).path(ServerPath)
                .appendQueryParameter(param_apiAccessCode, apiAccessCode)
                .appendQueryParameter(param_apiKey, apiKey)
                .appendQueryParameter(param_UDID, UUID)
                .appendQueryParameter(param_phoneIdPrefix, param_phoneIdPrefix_value).build();

        // make request to flurry reward
        String Result = getResourcesFromResponse(Url);

        // handle the data
        RewardParser rewardParser = new RewardParser();
        mXMLReader.setContentHandler(rewardParser);
        // Parsing drives the RewardParser callbacks, which fill the list returned next. Malformed
        // XML throws a SAXException to the caller.
        mXMLReader.parse(new InputSource(new StringReader(Result)));
        // return received data
        return rewardParser.getRewardContainer();
    }
}
