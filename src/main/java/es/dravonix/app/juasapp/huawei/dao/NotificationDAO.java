/*
 * Turns a push message's JSON text into a NotificationEntity. When the message only carries a
 * link, it fetches the body and content type from that URL through
 * getBodyAndContentTypeFromExtUrl, which retries the download with growing random timeouts.
 */
package es.dravonix.app.juasapp.huawei.dao;

import android.os.StrictMode;

import es.dravonix.app.juasapp.huawei.gcm.NotificationEntity;
import es.dravonix.app.juasapp.huawei.utils.Base64;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

import org.json.JSONObject;

public class NotificationDAO {
	
	static private final String TAG = "NotificationDAO"; 
	
	public static NotificationEntity getNotifEntity(String text) {
		NotificationEntity notifEntity = null;
		
		try {
            // When a payload key is present, it holds the entity as a JSON string nested in the
            // outer object, so that string is parsed a second time. Otherwise the whole text is
            // the entity.
            if( (new JSONObject(text)).has("payload")){
                notifEntity = NotificationEntity.fromJSON( new JSONObject( (new JSONObject(text)).optString("payload") ));
            } else{
                notifEntity = NotificationEntity.fromJSON(new JSONObject(text));
            }
            // Unicast text takes priority over the link: it becomes the body with content type
            // url/ext, and no download is made. If the download gives up, it returns null,
            // indexing into it throws, and the catch makes the whole result null.
            if (!notifEntity.getUnicastText().isEmpty()) {
                notifEntity.setNotificationBody(notifEntity.getUnicastText());
                notifEntity.setNotifContentType("url/ext");
            } else if (!notifEntity.getLink().isEmpty()) {
                String[] contentAndContentType = NotificationDAO.getBodyAndContentTypeFromExtUrl(notifEntity.getLink());
                notifEntity.setNotificationBody(contentAndContentType[0]);
                notifEntity.setNotifContentType(contentAndContentType[1]);
            }
		}
		catch(Exception err) {
			notifEntity = null;
		}

		return notifEntity;
	}

    /**
     * @param url_get url to get the notification payload from.
     * @return a string array with
     *         0: the notification body
     *         1: the notification content type
     *         or null if every attempt failed
     */
    public static String[] getBodyAndContentTypeFromExtUrl(String url_get) {
        // The policy change applies to the calling thread and lets the blocking connection below
        // run on it.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        String[] response = new String[2];
        Random generator = new Random();
        int timeout = 5000 + generator.nextInt(11001); // between 5 and 16 seconds

        // Each failed attempt raises the timeout by another 5000 to 16000 ms. That allows from 3
        // attempts (16000, 32000, 48000) up to 11 attempts (5000 rising to 55000) before null is
        // returned.
        while(timeout < 60000) {
            try {
                java.net.URL url = new URL(url_get);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("connection", "close");
                conn.setConnectTimeout(timeout);
                conn.setReadTimeout(timeout);

                response[0] = Base64.StreamsHelper.readStream(conn.getInputStream());
                response[1] = conn.getContentType();

                return response;

            } catch (Exception e) {
                timeout += 5000+generator.nextInt(11001);
            }
        }

        return null;
    }
	
}
