/*
 * Sends a JSON body by HTTP POST to a server path and returns the parsed reply as a JSONObject or
 * JSONArray, or null when anything fails. The base address comes from the system property
 * juasapp.server, with a fixed fallback, and the caller's method string is appended to it.
 * Network, protocol and JSON exceptions are caught and recorded to Crashlytics rather than thrown.
 * A non-JSON body or a non-200 status is also sent as an analytics event through Utils, using the
 * Context. In every failure case the caller only sees null.
 */
package es.dravonix.app.juasapp.huawei.network;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import es.dravonix.app.juasapp.huawei.utils.Utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Request {

    /**
     * Returns Object so either JSON type can come back, and callers must check for null and use
     * instanceof to tell them apart.
     */
    public static Object postRequestCrypt(final String method, final JSONObject body, Context context){

        JSONObject jsonObject = null;
        JSONArray jsonArray = null;
        // Stays null unless a 200 reply parses as JSON.
        Object toReturn = null;

        HttpURLConnection httpRequest = null;
        DataOutputStream os;

        try {

            URL url;

            // No separator is inserted, so method supplies its own leading slash and any query
            // string.
            String completeLink = System.getProperty("juasapp.server", "https://backend.example") + method;

            url = new URL(completeLink);

            httpRequest = (HttpURLConnection) url.openConnection();
            httpRequest.setRequestMethod("POST");
            // Needed before getOutputStream so the connection sends a request body.
            httpRequest.setDoOutput(true);
            httpRequest.setRequestProperty("Content-Type", "application/json; charset=utf-8");

            os = new DataOutputStream(httpRequest.getOutputStream());
            // getBytes() without arguments encodes with the platform default charset.
            os.write(body.toString().getBytes());
            os.flush();
            os.close();

            // Reading the status sends the request; anything other than exactly 200, such as 201
            // or 204, takes the error branch below.
            int responseCode = httpRequest.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) { // success

                BufferedReader in = new BufferedReader(new InputStreamReader(httpRequest.getInputStream()));
                String inputLine;
                StringBuilder response = new StringBuilder();

                // readLine drops line breaks, so a multi-line body is joined into one string
                // before the prefix checks.
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();

                String responseData = response.toString();

                Log.d("Request", "responseData: " + responseData);

                // The first character decides the parse: '{' builds an object, '[' an array; a
                // malformed body after either prefix throws JSONException, caught below, and null
                // is returned.
                if(responseData.startsWith("{") || responseData.startsWith("\n\n\n\n\n\n{")){

                    jsonObject = new JSONObject(responseData);
                    toReturn = jsonObject;

                }else if(responseData.startsWith("[")){

                    jsonArray = new JSONArray(responseData);
                    toReturn = jsonArray;

                }else{

                    // Any other body, such as plain text or JSON with a leading space, is reported
                    // but still returns null.
                    try {
                        JSONObject params = new JSONObject();
                        params.put("Error_Message", responseData);
                        params.put("MKT_Contenido", method);

                        Utils.sendEventAnalyticsWithParams(context, "Error_PostRequest", params);

                    } catch (JSONException ejs) {
                        FirebaseCrashlytics.getInstance().recordException(ejs);
                    }
                    FirebaseCrashlytics.getInstance().recordException(new Exception("Error_PostRequest" + ": " + method +"-" + responseData));
                }

            } else {
                // getErrorStream can be null when the server sent no body; the status code alone
                // is reported then.
                InputStream errorStream = httpRequest.getErrorStream();
                if (errorStream != null) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(errorStream));
                    String inputLine;
                    StringBuilder response = new StringBuilder();

                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                    in.close();

                    String responseDataError = response.toString();

                    System.err.println("Error response: " + responseDataError);

                    // Failures for this one path are printed but sent to neither analytics nor
                    // Crashlytics.
                    if(!method.equals("/usr?i=1")){
                        try {
                            JSONObject params = new JSONObject();
                            params.put("Error_Message", responseDataError);
                            params.put("MKT_Contenido", method);

                            Utils.sendEventAnalyticsWithParams(context, "Error_PostRequest", params);

                        } catch (JSONException ejs) {
                            FirebaseCrashlytics.getInstance().recordException(ejs);
                        }
                        FirebaseCrashlytics.getInstance().recordException(new Exception("Error_PostRequest"+": " + responseDataError +"-" + method));
                    }

                } else {

                    System.err.println("Error response code: " + responseCode);

                    if(!method.equals("/usr?i=1")){
                        try {
                            JSONObject params = new JSONObject();
                            // Here the status number itself stands in the message field.
                            params.put("Error_Message", responseCode);
                            params.put("MKT_Contenido", method);

                            Utils.sendEventAnalyticsWithParams(context, "Error_PostRequest", params);

                        } catch (JSONException ejs) {
                            FirebaseCrashlytics.getInstance().recordException(ejs);
                        }
                        FirebaseCrashlytics.getInstance().recordException(new Exception("Error_PostRequest"+": "+ responseCode +"-" + method));
                    }
                }
            }

        } catch (MalformedURLException e) {
            // These handlers record to Crashlytics only, with no analytics event.
            FirebaseCrashlytics.getInstance().recordException(new Exception("Error_PostRequestMalformed: " + e.getLocalizedMessage()));
        } catch (ProtocolException e) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("Error_PostRequestProtocol: " + e.getLocalizedMessage()));
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("Error_PostRequestJsonException: " + e.getLocalizedMessage()));
        } catch (IOException e) {
            // IOException must come last because MalformedURLException and ProtocolException
            // extend it; earlier, those catches would not compile.
            FirebaseCrashlytics.getInstance().recordException(new Exception("Error_PostRequestIOException: " + e.getLocalizedMessage()));
        } finally {
            // Released on every path, which also closes the connection's streams.
            if (httpRequest != null) {
                httpRequest.disconnect();
            }
        }

        return toReturn;
    }

}
