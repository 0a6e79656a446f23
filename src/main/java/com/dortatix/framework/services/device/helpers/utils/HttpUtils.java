/*
 * Sends HTTP requests and returns the body of a 200 response as a JSON object, either by blocking
 * or through a promise filled on a worker thread. The asynchronous variant calls the blocking one,
 * which is static and synchronized, so every request made through this class runs one at a time.
 * The private helpers work on strings alone: one reads the package and referrer out of a store
 * link and reports a status code. Others pull a redirect target out of an HTML meta refresh or a
 * script assignment to location, decode a URL until it stops changing, or escape a URL while
 * keeping its separators.
 */
package com.dortatix.framework.services.device.helpers.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import promise.Promise;

import logging.MessageFormatter;

public class HttpUtils {

    private static final int CONNECTION_TIMEOUT_MILIS = 15000;

    /**
     * Status codes returned by CheckMarketLink; the trailing comments give their decimal values.
     */
    private static final short ERROR_TRACK_URL_OK = 0x1000;//4096
    private static final short ERROR_TRACK_URL_NO_CONNECTIVITY_ON_DEVICE = 0x1010;//4112
    private static final short ERROR_TRACK_URL_NO_REFERRER_FOUND = 0x1020;//4128
    private static final short ERROR_TRACK_URL_PROCESSING_FAILED = 0x1030;//4144
    private static final short ERROR_TRACK_URL_GENERIC = 0x1040;//4160

    public enum HttpRequestMethods {
        GET,
        POST,
        HEAD,
        OPTIONS,
        PUT,
        DELETE,
        TRACE
    }

    private static boolean CheckConnection() {
        return false;
    }

    private static short CheckMarketLink(String sFinalURL, JSONObject jReferrer){

        if (sFinalURL != null) {
            try{

                if (sFinalURL.contains("market://") || sFinalURL.contains("://play.google.com")) {
                    if (sFinalURL.contains("referrer") && sFinalURL.contains("id")) {
                        String sDecodedUrl = URLDecoder.decode(sFinalURL, "UTF-8");
                        String sGoogleRef = sDecodedUrl.substring(sDecodedUrl.indexOf("referrer=") + 9);
                        String sPackage = sDecodedUrl.substring(sDecodedUrl.indexOf("id=") + 3, sDecodedUrl.indexOf("&"));
                        jReferrer.put("referrer", sGoogleRef);
                        jReferrer.put("package", sPackage);
                        return ERROR_TRACK_URL_OK;

                    }
                    else if (!sFinalURL.contains("referrer")){
                        return ERROR_TRACK_URL_NO_REFERRER_FOUND;
                    }
                    else{
                        return ERROR_TRACK_URL_OK;
                    }

                }
            }
            catch (Exception ex){
                return ERROR_TRACK_URL_PROCESSING_FAILED;
            }
        }

        return ERROR_TRACK_URL_PROCESSING_FAILED;
    }

    /**
     * URL-encodes the whole string, then turns the escapes for : / ? & = and % back into those
     * characters. A full URL therefore keeps its structure while spaces and other characters are
     * escaped: "a b?x=1" becomes "a+b?x=1". On an encoding exception the input is returned
     * unchanged.
     */
    private static String partiallyEncode(String s){

    try {
        // The %25 replacement must run last. A literal "%3A" in the input is encoded as "%253A",
        // which none of the earlier patterns match, and only then does it become "%3A" again; if
        // %25 were replaced first, it would be turned into ":".
        return URLEncoder.encode(s, "UTF-8").replaceAll("%3A", ":").replaceAll("%2F", "/").replaceAll("%3F", "?").replaceAll("%26", "&").replaceAll("%3D", "=").replaceAll("%25","%");
    }
    catch (Exception ex){

    }
        return s;
    }

    /**
     * Tries the meta refresh form first and falls back to the script form. Any exception from
     * either, such as the script parser finding no "location", is logged and yields null.
     */
    private static String GetLoactionFromContent(String sOriginalContent){
        String sLocation = null;

        try {
            sLocation = GetLocationFromMetaHead(sOriginalContent);

            if (sLocation == null) {
                sLocation = GetLocationFromScriptTags(sOriginalContent);
            }

        } catch (Exception ex) {
            Log.d("mce", MessageFormatter.format("Exception in get location from content"));
        }
        return sLocation;
    }

    private static String GetLocationFromMetaHead(String sOriginalContent){

        String sLocation = null;

        if(sOriginalContent.contains("http-equiv=\"refresh\"") && sOriginalContent.toLowerCase().contains("url=")){

            int iStartIndex = sOriginalContent.toLowerCase().indexOf("url=");
            String sTemp = sOriginalContent.substring(iStartIndex+4); //"url="

            if (sTemp.contains("/>"))
                sTemp = sTemp.substring(0, sTemp.indexOf("/>"));

            if (sTemp.contains("'>"))
                sTemp = sTemp.substring(0, sTemp.indexOf("'>"));

            if (sTemp.contains(">"))
                sTemp = sTemp.substring(0, sTemp.indexOf(">"));

            sTemp = sTemp.replaceAll("[\"]", "");

            sTemp = sTemp.replaceAll("[']","");

            sTemp = sTemp.trim();

            sLocation = sTemp;
        }

        return sLocation;
    }

    private static String GetLocationFromScriptTags(String sOriginalContent){

        String sLocation = null;

        String temp = sOriginalContent.substring(sOriginalContent.indexOf("location")) ;


        temp = temp.substring(temp.indexOf("="));

        int firstQuote = temp.toLowerCase().indexOf('\'');

        int firstDoubleQuote = temp.toLowerCase().indexOf('"');


        boolean useSingleQuote = firstDoubleQuote < 0 || (firstQuote >= 0 && firstQuote < firstDoubleQuote);

        temp = temp.substring(useSingleQuote? firstQuote: firstDoubleQuote, temp.lastIndexOf(useSingleQuote?"'": "\""));

        // These cuts drop markup that follows the value when the last matching quote lies beyond
        // the end of the tag.
        if (temp.contains(">"))
            temp = temp.substring(0, temp.indexOf(">"));
        if (temp.contains("/>"))
            temp = temp.substring(0, temp.indexOf("/>"));
        if (temp.contains("'>"))
            temp = temp.substring(0, temp.indexOf("'>"));

        temp = temp.replaceAll("[\"]", "");
        temp = temp.replaceAll("[']","");
        temp = temp.trim();
        sLocation = temp;

        return sLocation;

    }

    /**
     * Decodes repeatedly until a pass leaves the string unchanged, so multiply-encoded input is
     * fully unwrapped: "%2541" becomes "%41" and then "A". If a pass throws, for example on a
     * malformed escape, the last successfully decoded string is returned.
     */
    private static String MCEdecoderUrl (String sInputUrl){

        String sFinalUrl = sInputUrl;
        try{

            String sDecodedUrl = null;

            while(!sFinalUrl.equals((sDecodedUrl = URLDecoder.decode(sFinalUrl,"UTF-8")))){
                sFinalUrl = sDecodedUrl;
            }

        }
        catch (Exception ex){
            Log.d("mce", MessageFormatter.format("Exception in decoding URL"));
        }

        return sFinalUrl;
    }

    /**
     * This method enable to send Http Request of methods GET, POST
     *
     * @param sURL
     * @param iTimeout
     * @param requestMethod GET, POST, ect
     * @param requestProperties
     * @param postRequest
     * @return the http response parsed as JSON; throws when the request or the parsing fails
     */
    public synchronized static JSONObject httpPostAndGetResponse(String sURL, final int iTimeout, HttpRequestMethods requestMethod, Map<String, String> requestProperties, String postRequest) throws Exception {

        // The streams and the connection are declared outside the try so the finally block can
        // close whichever of them were opened on any path.
        InputStream inputStream = null;
        JSONObject responseList = null;
        HttpURLConnection connection = null;
        OutputStream os = null;
        InputStreamReader isr = null;
        BufferedReader br = null;

        try {

            URL url = new URL(sURL);
            connection = (HttpURLConnection) url.openConnection();
            //Create connection
            connection.setRequestMethod(requestMethod.name());

            // requestProperties is dereferenced here, so callers must pass a map, empty when no
            // headers are needed.
            Iterator<String> propertyKey = requestProperties.keySet().iterator();

            while (propertyKey.hasNext()) {
                String key = propertyKey.next();
                connection.setRequestProperty(key, requestProperties.get(key));
            }


            connection.setAllowUserInteraction(false);
            // iTimeout is in milliseconds and bounds both opening the connection and reading from
            // it.
            connection.setConnectTimeout(iTimeout);
            connection.setReadTimeout(iTimeout);
            connection.setDoInput(true);

            // A body is sent only for non-GET methods with a non-null postRequest. setDoOutput
            // must be decided before the output stream is requested.
            boolean hasBody = requestMethod != HttpRequestMethods.GET && postRequest != null;
            connection.setDoOutput(hasBody);
            connection.setUseCaches(false);
            if (hasBody) {
                connection.setRequestProperty("Content-length", postRequest.getBytes().length + "");
                os = connection.getOutputStream();
                os.write(postRequest.getBytes(StandardCharsets.UTF_8));
            }

            // Requesting the output stream already opens the connection, so for requests with a
            // body connect() adds nothing; without a body, the connection is opened here.
            connection.connect();

            int responseCode = connection.getResponseCode();

            // Only a 200 response is read. Any other status, or a body that does not parse as a
            // JSON object, leaves the try without returning and reaches the final throw.
            if (responseCode == HttpURLConnection.HTTP_OK){

                inputStream = connection.getInputStream();

                isr = new InputStreamReader(inputStream);

                br = new BufferedReader(isr);
                StringBuilder sb = new StringBuilder();

                String line;
                // Lines are joined with newlines and the result is trimmed before parsing, so
                // leading or trailing blank lines do not affect the JSON.
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                    sb.append("\n");
                }

                try {
                    String sResponse = sb.toString().trim();
                    JSONTokener tokener= new JSONTokener(sResponse);
                    responseList = new JSONObject(tokener);
                    return responseList;
                } catch (JSONException ex) {
                    Log.e("mce", MessageFormatter.format("[HttpUtils] (httpPostJsonAndGetResponse) Cannot get access token " + ex));
                }
            }

        } catch (Exception ex) {
            Log.d("mce", MessageFormatter.format("[HttpUtils] (httpPostJsonAndGetResponse) Exception: " + ex));
            // The failure is rethrown as a plain Exception carrying only the original message, so
            // callers cannot tell failure types apart by class.
            throw new Exception(ex.getMessage());
        } finally {
            // Each resource is closed in its own try, so a failure closing one still lets the
            // others close and the connection disconnect.
            if(inputStream != null){
                try {
                    inputStream.close();
                } catch (Exception ex) {
                    Log.d("mce", MessageFormatter.format("[HttpUtils] (httpPostJsonAndGetResponse) failed to close inputStream: " + ex));
                }
            }
            if (br != null) {
                try {
                    br.close();
                } catch (Exception ex) {
                    Log.d("mce", MessageFormatter.format("[HttpUtils] (httpPostJsonAndGetResponse) failed to close reader: " + ex));
                }
            }
            if(isr != null){
                try {
                    isr.close();
                }catch (Exception ex){
                    Log.d("mce", MessageFormatter.format("[HttpUtils] (httpPostJsonAndGetResponse) failed to close inputStreamReader: " + ex));
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (Exception ex) {
                    Log.d("mce", MessageFormatter.format("[HttpUtils] (httpPostJsonAndGetResponse) failed to close inputStreamReader: " + ex));
                }
            }
            if(connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception ex) {
                    Log.e("mce", MessageFormatter.format("[HttpUtils] (httpPostJsonAndGetResponse) failed to close connection " + ex));
                }
            }
        }

        // Reached for a non-200 status or an unparsable body; by this point the finally block has
        // already released the connection.
        throw new Exception("Failed to complete Http request");

    }

    /**
     * This method enable to send Http Request of methods GET, POST
     *
     * @param sURL
     * @param iTimeout
     * @param requestMethod GET, POST, ect
     * @return a promise resolved with the JSON response, rejected with "generalError" on failure
     */
    public static Promise httpPostAndGetResponseAsync(String sURL, final int iTimeout, HttpRequestMethods requestMethod, Map<String, String> requestProperties, String JSONStringToPost) {

        // Starts a new thread per call at maximum priority. The promise is resolved with the JSON
        // object, or rejected with "generalError" for any failure, whose cause is only logged.
        final Promise promise = new Promise();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // This lock is on the Runnable created for this call, so it does not
                    // coordinate separate calls; serialization comes from the synchronized static
                    // method.
                    synchronized (this) {
                        JSONObject response = httpPostAndGetResponse(sURL, iTimeout, requestMethod, requestProperties, JSONStringToPost);
                        promise.resolve(response);

                    }
                } catch (Exception e) {
                    Log.e("mce", MessageFormatter.format("[HttpUtils] (httpPostAndGetResponseAsync) failed to execute http request, Exception: " + e));
                    promise.reject("generalError");
                }
            }
        });

        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();

        return promise;
    }

}
