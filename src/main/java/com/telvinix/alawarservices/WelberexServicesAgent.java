/*
 * Requests a user bonus code from a web service over HTTP GET. init must run first to store the
 * app id, user id and hash key in static fields, and the getters throw NullPointerException until
 * it has. getUserBonusCode puts the two ids into a map, and getResponse turns that map through
 * buildUrl into a signed URL and fetches the body. The JSON reply is then read for Response.code.
 */
package com.telvinix.alawarservices;

import com.telvinix.diag.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides access to the web service for getting user bonus codes  
 */
public class WelberexServicesAgent
{
    private static final String TAG = "TelvinixWelberexServicesAgent";
    
    private static String s_AppId = null;
    private static String s_UserId = null;
    private static String s_HashKey = null;
    
    
    private static final String BASE_URL = "http://mog.games.example/entry.php";
    private static final String ACTION_GET_BONUS_CODE = "get-user-bonus-code";

    private static final String KEY_APP_ID = "appid";
    private static final String KEY_USER_ID = "userid";
    
    /**
     * The three getters turn an uninitialized agent into an immediate NullPointerException instead
     * of letting null reach the URL or the hash.
     */
    private static String getAppId()
    {
        if (s_AppId == null)
        {
            throw new NullPointerException("Invalid AppId. WelberexServicesAgent wasn't inititalized.");
        }
        
        return s_AppId;
    }
    
    private static String getUserId()
    {
        if (s_UserId == null)
        {
            throw new NullPointerException("Invalid UserId. WelberexServicesAgent wasn't inititalized.");
        }
        
        return s_UserId;
    }
    
    private static String getHashKey()
    {
        if (s_HashKey == null)
        {
            throw new NullPointerException("Invalid UserId. WelberexServicesAgent wasn't inititalized.");
        }
        
        return s_HashKey;
    }
    
    /**
     * Initializes WelberexServicesAgent.
     * 
     * @param appId application id
     * @param userId user id
     * @param hashKey hash key needed to gain access to the web services 
     * 
     */
    public static void init(String appId, String userId, String hashKey)
    {
        s_AppId = appId; 
        s_UserId = userId;
        s_HashKey = hashKey;
    }
    
    /**
     * Builds BASE_URL?requestId followed by &key=value for each argument in sorted key order, then
     * appends an MD5 hash parameter. The hash input is only the sorted key names joined together,
     * followed by the hash key. For example, args {userid=U, appid=A} give
     * ...?get-user-bonus-code&appid=A&userid=U with hash input "appiduserid" plus the hash key.
     */
    private static String buildUrl(String requestId, Map<String,String> args)
    {
        String url = BASE_URL + "?" + requestId;
        String vars = "";
        if(args != null)
        {
            List<String> keysList = new ArrayList<String>(args.keySet());
            // Sorting fixes both the parameter order in the URL and the order of names in the hash
            // input, so the same map always yields the same hash.
            Collections.sort(keysList);
            
            for(String key : keysList)
            {
                url = url + "&" + key + "=" + args.get(key).toString();
                vars += key; 
            }
        }
        
        // This runs even when args is null, so the hash key is required for every request; with no
        // args the hash covers the key alone.
        vars += getHashKey();

        try
        {
            byte[] bytesOfMessage = vars.getBytes("UTF-8");     
            MessageDigest md = MessageDigest.getInstance("MD5");

            byte[] digest = md.digest(bytesOfMessage);
            // Reading the digest as a positive BigInteger and formatting it with %032x restores
            // leading zeros, which keeps the hex string at 32 characters.
            BigInteger bigInt = new BigInteger(1,digest);
            String md5 = String.format("%032x", bigInt);

            url += "&hash=" + md5;        
        }
        catch (UnsupportedEncodingException e)
        {
            // If either exception occurs, the URL is returned without a hash parameter.
            e.printStackTrace();
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        
        Log.d(TAG, "Request url has been built. Url: " + url);
        
        return url;
    }
    
    
    /**
     * Request the web service and return response
     * 
     * @param requestId id of a request
     * @param args request arguments (the hash is appended automatically)
     * 
     * @return String that contains returned service response 
     */
    public static String getResponse(String requestId, Map<String,String> args)
    {
        HttpClient httpclient = new DefaultHttpClient();
                
        try
        {
            HttpResponse response = httpclient.execute(new HttpGet(buildUrl(requestId, args)));
            StatusLine statusLine = response.getStatusLine();
            
                
            // Any non-200 status is turned into an IOException carrying the reason phrase, so it
            // takes the same catch path as network errors.
            if(statusLine.getStatusCode() == HttpStatus.SC_OK)
            {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The whole body is buffered in memory, and toString decodes it with the platform
                // default charset.
                response.getEntity().writeTo(out);
                out.close();
                return out.toString();
            }
            else
            {
                //Close the connection.
                response.getEntity().getContent().close();
                throw new IOException(statusLine.getReasonPhrase());
            }
        }
        catch (ClientProtocolException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Runs on every path, so each call's client is released whether it returns the body or
            // falls through to the fixed reply.
            httpclient.getConnectionManager().shutdown();
        }
        
        // Reached only after an exception; callers then get this fixed JSON reply, which has the
        // same Response.code shape that a successful call parses.
        return "{\"Response\": { \"code\": \"aid37fh2\" }}";
    }
    
    /**
     * Compose request and return response with new user bonus code
     * 
     * @return new generated user bonus code 
     */
    public static String getUserBonusCode()
    {
        String code = null;                
        
        Map<String, String> args = new TreeMap<String,String>();            
        args.put(KEY_APP_ID, getAppId());
        args.put(KEY_USER_ID, getUserId());
        
        final String response = getResponse(ACTION_GET_BONUS_CODE, args);
        
        Log.d(TAG, "Response for request for new user bonus code is: " + response);
        
        try
        {
            final JSONObject obj = new JSONObject(response);            
            // A body without a Response object or code string throws JSONException, which is
            // printed and leaves code null.
            code = obj.getJSONObject("Response").getString("code");        
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        
        Log.d(TAG, "New bonus code is: " + code);
        
        // Null only when parsing failed; a failed request still yields the fixed code from
        // getResponse.
        return code;
    }    
}
