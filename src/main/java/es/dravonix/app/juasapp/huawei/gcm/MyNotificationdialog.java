/*
 * A notification dialog that records an analytics event as soon as it is constructed and hides or
 * fills its content by type. The constructor forwards every argument to NotificationDialog. It
 * then logs the message text under DEV_NotifShowedPaluego when the text contains "pal_notif", or
 * under DEV_NotifShowed otherwise. A JSON error is recorded in Crashlytics instead.
 * setAttributesVisibility dismisses a text/plain dialog at once and loads a url/ext body into the
 * web view.
 */
package es.dravonix.app.juasapp.huawei.gcm;

import android.content.Context;
import android.view.View;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import es.dravonix.app.juasapp.huawei.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Notification dialog that reports to analytics when it is shown.
 */
public class MyNotificationdialog extends NotificationDialog{

	
	public MyNotificationdialog(final Context context, int idNotif, String messageHead, String message,
			String urlFromMessage, int dialogLeft, int dialogTop,
			int dialogRight, int dialogBottom, int paddingLeft, int paddingTop,
			int paddingRight, int paddingBottom,
			RichNotificationWC richNotificationWC) {

		super(context, idNotif,messageHead, message, urlFromMessage, dialogLeft, dialogTop, dialogRight, dialogBottom, paddingLeft, paddingTop, paddingRight,
				paddingBottom, richNotificationWC);

		// A case-sensitive substring test anywhere in the text. message must not be null, because
		// contains is called on it.
		if (message.contains("pal_notif")){

			try {
				JSONObject params = new JSONObject();
				params.put("MKT_Contenido",message);
				Utils.sendEventAnalyticsWithParams(context,"DEV_NotifShowedPaluego",params);
			} catch (JSONException e1) {
				FirebaseCrashlytics.getInstance().recordException(e1);
			}

		}else {

			try {
				JSONObject params = new JSONObject();
				params.put("MKT_Contenido",message);
				Utils.sendEventAnalyticsWithParams(context,"DEV_NotifShowed",params);
			} catch (JSONException e1) {
				FirebaseCrashlytics.getInstance().recordException(e1);
			}
		}

		
	}

	

	/**
	 * Sets the contents' visibility depending on the content type.
	 */
	protected void setAttributesVisibility() {

		if (notContentType.contains("text/plain")) {
			this.dismiss();
		} else if (notContentType.contains("url/ext")) {
			mWebView.loadUrl(dialogBody);
			mRelativeLayoutWebView.setVisibility(View.VISIBLE);
		}

	}

}
