package es.zalridex.modumapi.models.http;

import es.zalridex.modumapi.models.crypt.Generator;
import es.zalridex.modumapi.models.helpers.StreamsHelper;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helper that sends module requests through ModumClient and turns the reply into a
 * JSONObject, JSONArray, decrypted String or byte[]. Every call overwrites the shared
 * lastErrorCode and lastErrorMsg, so read them straight after the call and before another request
 * starts.
 */
public class Request {

    private static final String TAG = Request.class.getCanonicalName();

    // Error message keys
    private static final String ERROR_MSG_KEY = "et";
    /**
     * Reply keys. A JSON object with a non-empty "ec" value is treated as an error, and "et" holds
     * its text.
     */
    private static final String ERROR_CODE_KEY = "ec";
    private static final String NO_INTERNET_ERROR_MSG = "No Internet connection";
    private static final String WRONG_PASS_MSG = "Wrong password";
    private static final String NO_USER_MSG = "User not found";
    private static final String UNKNOWN_ERROR_MSG = "Unknown error";

    /***
     * Public SINGLETON error codes and messages for last request
     */
    public static String lastErrorCode = "NO_ERROR";
    /**
     * This is null until the first request. Each parse method resets it to "" before sending.
     */
    public static String lastErrorMsg;


    /**
     * Sends params as a JSON body in StringEntity's default charset. Returns the parsed JSON, or
     * null. An exception that escapes parseResponse is reported as E_UNKNOWN.
     */
    public static Object postRequest(String id, JSONObject params){
        Object res = null;

        try{
            StringEntity entity = new StringEntity(params.toString());
            entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE,"application/json"));
            res = parseResponse("POST", id, entity);
        } catch (Exception e){
            lastErrorCode = "E_UNKNOWN";
            lastErrorMsg = UNKNOWN_ERROR_MSG;
        }
        return res;
    }

    public static Object postRequest(String id, JSONObject params, String encoding){
        Object res = null;

        try{
            // An unsupported charset name throws here, which ends in null with E_UNKNOWN.
            StringEntity entity = new StringEntity(params.toString(), encoding);
            entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE,"application/json"));
            res = parseResponse("POST", id, entity);
        } catch (Exception e){
            lastErrorCode = "E_UNKNOWN";
            lastErrorMsg = UNKNOWN_ERROR_MSG;
        }
        return res;
    }

    /**
     * Like postRequest, but the parser maps status 404 to E_NO_USER and status 403 to E_PASS.
     */
    public static Object postRequestUsr(String id, JSONObject params){
        Object res = null;

        try{
            StringEntity entity = new StringEntity(params.toString());
            entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE,"application/json"));
            res = parseResponseUsr("POST", id, entity);
        } catch (Exception e){
            lastErrorCode = "E_UNKNOWN";
            lastErrorMsg = UNKNOWN_ERROR_MSG;
        }
        return res;
    }

    public static Object postRequestUsr(String id, JSONObject params, String encoding){
        Object res = null;

        try {
            StringEntity entity = new StringEntity(params.toString(), encoding);
            entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE,"application/json"));
            res = parseResponseUsr("POST", id, entity);
        } catch (Exception e) {
            lastErrorCode = "E_UNKNOWN";
            lastErrorMsg = UNKNOWN_ERROR_MSG;
        }
        return res;
    }

    /**
     * Encrypts the JSON text with Generator and sends the raw bytes. A non-JSON reply is decrypted
     * with the same Generator instance.
     */
    public static Object postRequestCrypt(String id, JSONObject params){
        Object res = null;

        try{

            // Crypt message
            Generator gen = new Generator();
            byte[] cryptParams = gen.getEncryptedData(params.toString());

            // Binary
            ByteArrayEntity entity = new ByteArrayEntity(cryptParams);

            // A byte[] comes back only for a body that the JSON branches did not take.
            Object originalResponse = parseResponseCrypt("POST", id, entity);

            // Only valid response is byte[] -> crypted
            if(originalResponse == null) {
                // A null here covers both transport failures and server error objects.
                // lastErrorCode already holds the reason.
                res = null; // Error
            } else if(originalResponse.getClass().equals(byte[].class)) {
                // Decrypt
                String decoded = new String((byte[]) originalResponse, HTTP.UTF_8);
                // The reply bytes are read as UTF-8 text because getDecryptedData takes a String.
                // The decrypted bytes are returned as a String, not parsed, so the caller must
                // parse them.
                byte[] decrypted = gen.getDecryptedData(decoded);
                // Encode to be parsed as a JSON object
                res = new String(decrypted, HTTP.UTF_8);
            } else {
                // This is an already parsed JSONObject or JSONArray, passed on without decryption.
                res = originalResponse; // Non decrypted, e.g. a JSON response
            }
        } catch (Exception e){
            lastErrorCode = "E_UNKNOWN";
            lastErrorMsg = UNKNOWN_ERROR_MSG;
        }
        return res;
    }

    /**
     * Encrypted variant that also maps 404 and 403 to E_NO_USER and E_PASS.
     */
    public static Object postRequestUsrCrypt(String id, JSONObject params){
        Object res = null;

        try{
            // Crypt message
            Generator gen = new Generator();
            byte[] cryptParams = gen.getEncryptedData(params.toString());

            // Binary
            ByteArrayEntity entity = new ByteArrayEntity(cryptParams);

            Object originalResponse = parseResponseUsrCrypt("POST", id, entity);

            // Only valid response is byte[] -> crypted
            if(originalResponse == null) {
                res = null; // Error
            } else if(originalResponse.getClass().equals(byte[].class)) {
                // Decrypt
                String decoded = new String((byte[]) originalResponse, HTTP.UTF_8);
                byte[] decrypted = gen.getDecryptedData(decoded);
                // Encode to be parsed as a JSON object
                res = new String(decrypted, HTTP.UTF_8);
            } else {
                res = originalResponse;
            }
        } catch (Exception e){
            lastErrorCode = "E_UNKNOWN";
            lastErrorMsg = UNKNOWN_ERROR_MSG;
        }
        return res;
    }

    /**
     * GET with no body. Unlike the POST helpers, runtime exceptions that parseResponse does not
     * catch reach the caller.
     */
    public static Object getRequest(String id){
        Object res =  parseResponse("GET", id, null);
        return res;
    }


    /***
     * Parse a http response to a JSONArray or JSONObject and return value
     *
     * Sets the public SINGLETON properties lastErrorCode and lastErrorMsg
     *
     * @param method The method to use to send the message
     * @param id The id for the module to use
     * @param entity The content to pass in the body of the message
     * @return Object with the parsed JSON or null if there is an error
     */
    private static Object parseResponse(String method, String id, AbstractHttpEntity entity) {

        Object res = null;

        // Default values
        lastErrorCode = "NO_ERROR";
        lastErrorMsg = "";

        InputStream content = null;
        HttpResponse response;
        try {

            // A null response returns null with lastErrorCode still NO_ERROR, so callers cannot
            // tell it from an empty reply.
            response = ModumClient.executeRequest(method, id, entity);

            if (response != null) {
                HttpEntity resEntity = response.getEntity();

                Integer status = response.getStatusLine().getStatusCode();
                if (resEntity != null) {
                    // Buffer
                    content = resEntity.getContent();

                    // Parse from buffer
                    String strContent = StreamsHelper.streamToString(content);
                    // Only bodies starting with "{", optionally after exactly six newlines, or
                    // with "[" are parsed. Five or seven leading newlines, any other text, or an
                    // empty body all return null with lastErrorCode left at NO_ERROR.
                    if (strContent.startsWith("{")||strContent.startsWith("\n\n\n\n\n\n{")) {
                        // JSONObject
                        JSONObject jsonContent = new JSONObject(strContent);
                        // An object whose "ec" is non-empty is an error. parseError has already
                        // set lastErrorCode, so the result stays null.
                        if (parseError(jsonContent)) {
                            lastErrorMsg = jsonContent.optString(ERROR_MSG_KEY);
                        } else {
                            res = jsonContent;
                        }
                    } else if (strContent.startsWith("[")) {
                        // JSONArray
                        JSONArray jsonContent = new JSONArray(strContent);
                        // Arrays are never checked for error keys.
                        res = jsonContent;
                    }
                }
            }
        } catch (ClientProtocolException e) {
            lastErrorCode = "E_UNKNOWN";
            lastErrorMsg = UNKNOWN_ERROR_MSG;
        } catch (IOException e) {
            // Connectivity is judged by the exception's package name. Classes under
            // org.apache.http.conn or java.net, such as UnknownHostException or
            // SocketTimeoutException, become E_NO_INTERNET. Any other IOException becomes
            // E_UNKNOWN.
            if (e.getClass().getPackage().getName().contains("org.apache.http.conn") ||
                    e.getClass().getPackage().getName().contains("java.net")) {
                // No connectivity error
                lastErrorCode = "E_NO_INTERNET";
                lastErrorMsg = NO_INTERNET_ERROR_MSG;
            } else {
                // Some Unexpected IO Exception
                lastErrorCode = "E_UNKNOWN";
                lastErrorMsg = UNKNOWN_ERROR_MSG;
            }
        } catch (JSONException e) {
            lastErrorCode = "E_UNKNOWN";
            lastErrorMsg = UNKNOWN_ERROR_MSG;
        } finally {
            // The content stream is closed whatever happened. A failure while closing is ignored
            // because the result is already decided.
            if (content != null) {
                try {
                    content.close();
                } catch (IOException e) {
                }
            }
        }

        return res;

    }

    /***
     * Parse a http response to a JSONArray or JSONObject and return value
     *
     * Sets the public SINGLETON properties lastErrorCode and lastErrorMsg
     *
     * @param method The method to use to send the message
     * @param id The id for the module to use
     * @param entity The content to pass in the body of the message
     * @return Object with the parsed JSON or null if there is an error
     */
    private static Object parseResponseUsr(String method, String id, AbstractHttpEntity entity) {

        Object res = null;

        // Default values
        lastErrorCode = "NO_ERROR";
        lastErrorMsg = "";

        InputStream content = null;
        HttpResponse response;
        try {
            response = ModumClient.executeRequest(method, id, entity);
            // No response gives null with lastErrorCode still NO_ERROR, as in the other parse
            // methods.
            if (response == null) {
                return null;
            }

            HttpEntity resEntity = response.getEntity();
            Integer status = response.getStatusLine().getStatusCode();
            // Status 404 and 403 are checked before the body is read, so any body on those replies
            // is ignored and no stream is opened.
            if(status==404){
                lastErrorCode = "E_NO_USER";
                lastErrorMsg = NO_USER_MSG;
                return null;
            }
            if(status == 403){
                lastErrorCode = "E_PASS";
                lastErrorMsg = WRONG_PASS_MSG;
                return null;
            }
             if (resEntity != null) {
                // Buffer
                content = resEntity.getContent();

                 // Parse from buffer
                 String strContent = StreamsHelper.streamToString(content);
                 // Only a leading "{" counts here. The six-newline prefix accepted elsewhere is
                 // not accepted.
                 if (strContent.startsWith("{")) {
                     // JSONObject
                     JSONObject jsonContent = new JSONObject(strContent);
                     if (parseError(jsonContent)) {
                         lastErrorMsg = jsonContent.optString(ERROR_MSG_KEY);
                     } else {
                         res = jsonContent;
                     }

                 } else if (strContent.startsWith("[")) {
                     // JSONArray
                     JSONArray jsonContent = new JSONArray(strContent);
                     res = jsonContent;
                 }
             }
        } catch (ClientProtocolException e) {
            lastErrorCode = "E_UNKNOWN";
            lastErrorMsg = UNKNOWN_ERROR_MSG;
        } catch (IOException e) {
            if (e.getClass().getPackage().getName().contains("org.apache.http.conn") ||
                    e.getClass().getPackage().getName().contains("java.net")) {
                // No connectivity error
                lastErrorCode = "E_NO_INTERNET";
                lastErrorMsg = NO_INTERNET_ERROR_MSG;
            } else {
                // Some Unexpected IO Exception
                lastErrorCode = "E_UNKNOWN";
                lastErrorMsg = UNKNOWN_ERROR_MSG;
            }
        } catch (JSONException e) {
            lastErrorCode = "E_UNKNOWN";
            lastErrorMsg = UNKNOWN_ERROR_MSG;
        } finally {
            if (content != null) {
                try {
                    content.close();
                } catch (IOException e) {
                }
            }
        }
        return res;
    }



    /***
     * Parse a http crypt response and leaves the response in byte[]
     *
     * Sets the public SINGLETON properties lastErrorCode and lastErrorMsg
     *
     * @param method The method to use to send the message
     * @param id The id for the module to use
     * @param entity The content to pass in the body of the message
     * @return byte[] response if it is not JSON, the parsed JSONArray or JSONObject if it is,
     * or null if there is an error
     */
    private static Object parseResponseCrypt(String method, String id, AbstractHttpEntity entity) {

        Object res = null;

        // Default values
        lastErrorCode = "NO_ERROR";
        lastErrorMsg = "";

        InputStream content = null;
        HttpResponse response;
        try {

            response = ModumClient.executeRequestCrypt(method, id, entity);
            if (response != null) {
                HttpEntity resEntity = response.getEntity();

                Integer status = response.getStatusLine().getStatusCode();
                if (resEntity != null) {
                    // Buffer
                    content = resEntity.getContent();

                    // Parse from buffer
                    String strContent = StreamsHelper.streamToString(content);
                    if (strContent.startsWith("{")||strContent.startsWith("\n\n\n\n\n\n{")) {
                        // JSONObject
                        JSONObject jsonContent = new JSONObject(strContent);
                        if (parseError(jsonContent)) {
                            lastErrorMsg = jsonContent.optString(ERROR_MSG_KEY);
                        } else {
                            res = jsonContent;
                        }
                    } else if (strContent.startsWith("[")) {
                        // JSONArray
                        JSONArray jsonContent = new JSONArray(strContent);
                        res = jsonContent;
                    } else {
                        // Any other body is handed back as bytes for the caller to decrypt. An
                        // empty body becomes an empty array.
                        res = strContent.getBytes();
                    }
                }
            }
        } catch (ClientProtocolException e) {
            lastErrorCode = "E_UNKNOWN";
            lastErrorMsg = UNKNOWN_ERROR_MSG;
        } catch (IOException e) {
            if (e.getClass().getPackage().getName().contains("org.apache.http.conn") ||
                    e.getClass().getPackage().getName().contains("java.net")) {
                // No connectivity error
                lastErrorCode = "E_NO_INTERNET";
                lastErrorMsg = NO_INTERNET_ERROR_MSG;
            } else {
                // Some Unexpected IO Exception
                lastErrorCode = "E_UNKNOWN";
                lastErrorMsg = UNKNOWN_ERROR_MSG;
            }
        } catch (JSONException e) {
            lastErrorCode = "E_UNKNOWN";
            lastErrorMsg = UNKNOWN_ERROR_MSG;
        } finally {
            if (content != null) {
                try {
                    content.close();
                } catch (IOException e) {
                }
            }
        }

        return res;

    }

    /***
     * Parse a http crypt response and leaves the response in byte[]
     *
     * Sets the public SINGLETON properties lastErrorCode and lastErrorMsg
     *
     * @param method The method to use to send the message
     * @param id The id for the module to use
     * @param entity The content to pass in the body of the message
     * @return byte[] response if it is not JSON, the parsed JSONArray or JSONObject if it is,
     * or null if there is an error
     */
    private static Object parseResponseUsrCrypt(String method, String id, AbstractHttpEntity entity) {

        Object res = null;

        // Default values
        lastErrorCode = "NO_ERROR";
        lastErrorMsg = "";

        InputStream content = null;
        HttpResponse response;
        try {

            response = ModumClient.executeRequestCrypt(method, id, entity);

            if (response != null) {
                HttpEntity resEntity = response.getEntity();
                Integer status = response.getStatusLine().getStatusCode();
                // 404 and 403 end the request before the body is read, as in parseResponseUsr.
                if(status==404){
                    lastErrorCode = "E_NO_USER";
                    lastErrorMsg = NO_USER_MSG;
                    return null;
                }
                if(status == 403){
                    lastErrorCode = "E_PASS";
                    lastErrorMsg = WRONG_PASS_MSG;
                    return null;
                }
                if (resEntity != null) {
                    // Buffer
                    content = resEntity.getContent();

                    // Parse from buffer
                    String strContent = StreamsHelper.streamToString(content);
                    if (strContent.startsWith("{")||strContent.startsWith("\n\n\n\n\n\n{")) {
                        // JSONObject
                        JSONObject jsonContent = new JSONObject(strContent);
                        if (parseError(jsonContent)) {
                            lastErrorMsg = jsonContent.optString(ERROR_MSG_KEY);
                        } else {
                            res = jsonContent;
                        }
                    } else if (strContent.startsWith("[")) {
                        // JSONArray
                        JSONArray jsonContent = new JSONArray(strContent);
                        res = jsonContent;
                    } else {
                        // A body that is not JSON is returned as bytes for decryption.
                        res = strContent.getBytes();
                    }
                }
            }
        } catch (ClientProtocolException e) {
            lastErrorCode = "E_UNKNOWN";
            lastErrorMsg = UNKNOWN_ERROR_MSG;
        } catch (IOException e) {
            if (e.getClass().getPackage().getName().contains("org.apache.http.conn") ||
                    e.getClass().getPackage().getName().contains("java.net")) {
                // No connectivity error
                lastErrorCode = "E_NO_INTERNET";
                lastErrorMsg = NO_INTERNET_ERROR_MSG;
            } else {
                // Some Unexpected IO Exception
                lastErrorCode = "E_UNKNOWN";
                lastErrorMsg = UNKNOWN_ERROR_MSG;
            }
        } catch (JSONException e) {
            lastErrorCode = "E_UNKNOWN";
            lastErrorMsg = UNKNOWN_ERROR_MSG;
        } finally {
            if (content != null) {
                try {
                    content.close();
                } catch (IOException e) {
                }
            }
        }
        return res;

    }

    /***
     * Parse json object in search of possible error messages
     *
     * Sets the public SINGLETON properties lastErrorCode and lastErrorMsg
     *
     * @param response The JSONObject containing the response to parse
     * @return true if error present
     */
    private static final boolean parseError(JSONObject response) {
        boolean res = false;

        // optString returns "" when the key is absent, so a missing or empty "ec" both mean
        // success. A non-string value is turned into its text, so "ec": 0 becomes "0" and counts
        // as an error.
        String ec = response.optString(ERROR_CODE_KEY);

        // If ec param is present then it's an error
        if (ec.equals("")) {
            res = false;
        } else {
            res = true;
            String et = response.optString(ERROR_MSG_KEY);

            // The message text is searched before the code, so a known code anywhere in "et" wins
            // over "ec". For example, ec "E_DB" with et "E_RANGE: bad value" gives E_RANGE. Among
            // the text checks, the first match in this order wins: et holding both "E_DB" and
            // "E_RANGE" gives E_DB.
            if (et.contains("E_DB")) {
                lastErrorCode = "E_DB";
            } else if (et.contains("E_MISSING")) {
                lastErrorCode = "E_MISSING";
            } else if (et.contains("E_NO_MATCH")) {
                lastErrorCode = "E_NO_MATCH";
            } else if (et.contains("E_TYPE")) {
                lastErrorCode = "E_TYPE";
            } else if (et.contains("E_FORMAT")) {
                lastErrorCode = "E_FORMAT";
            } else if (et.contains("E_TIMEOUT")) {
                lastErrorCode = "E_TIMEOUT";
            } else if (et.contains("E_PERMISSION")) {
                lastErrorCode = "E_PERMISSION";
            } else if (et.contains("E_RANGE")) {
                lastErrorCode = "E_RANGE";
            } else if (et.contains("E_REFUSED")) {
                lastErrorCode = "E_REFUSED";
            } else if (et.contains("E_DEV")) {
                lastErrorCode = "E_DEV";
            } else if (ec.equals("E_DB")) {
                lastErrorCode = "E_DB";
            } else if (ec.equals("E_MISSING")) {
                lastErrorCode = "E_MISSING";
            } else if (ec.equals("E_NO_MATCH")) {
                lastErrorCode = "E_NO_MATCH";
            } else if (ec.equals("E_TYPE")) {
                lastErrorCode = "E_TYPE";
            } else if (ec.equals("E_FORMAT")) {
                lastErrorCode = "E_FORMAT";
            } else if (ec.equals("E_TIMEOUT")) {
                lastErrorCode = "E_TIMEOUT";
            } else if (ec.equals("E_PERMISSION")) {
                lastErrorCode = "E_PERMISSION";
            } else if (ec.equals("E_RANGE")) {
                lastErrorCode = "E_RANGE";
            } else if (ec.equals("E_REFUSED")) {
                lastErrorCode = "E_REFUSED";
            } else if (ec.equals("E_DEV")) {
                lastErrorCode = "E_DEV";
            } else {
                lastErrorCode = "E_UNKNOWN";
            }

            // The message is always the raw "et" text, or "" when it is absent.
            lastErrorMsg = et;
        }

        return res;
    }

}
