/*
 * Holds one notification's fields as strings, with a getter and setter for each.
 */
package es.dravonix.app.juasapp.huawei.gcm;

import org.json.JSONObject;

public class NotificationEntity {

    private String caption;
    private String link;
    private String unicastText;
    private String notifContentType;
    private String notificationBody;

    /**
     * Maps the JSON keys "c", "u" and "p" to caption, link and unicast text. optString turns a
     * missing key into an empty string rather than null. The content type and body are not read
     * here and stay null until a setter is called, so code that needs them must set them itself.
     */
    public static NotificationEntity fromJSON(JSONObject jsonObject){
        NotificationEntity notificationEntity = new NotificationEntity();
        notificationEntity.setCaption(jsonObject.optString("c"));
        notificationEntity.setLink(jsonObject.optString("u"));
        notificationEntity.setUnicastText(jsonObject.optString("p"));
        return notificationEntity;
    }


    public String getCaption() {
        return caption;
    }

    public void setCaption(String value) {
        this.caption = value;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String value) {
        this.link = value;
    }

    public String getUnicastText() {
        return unicastText;
    }
    public void setUnicastText(String unicastText) {
        this.unicastText = unicastText;
    }

    public String getNotifContentType() {
        return notifContentType;
    }

    public void setNotifContentType(String notifContentType) {
        this.notifContentType = notifContentType;
    }

    public String getNotificationBody() {
        return notificationBody;
    }

    public void setNotificationBody(String notificationBody) {
        this.notificationBody = notificationBody;
    }
}
