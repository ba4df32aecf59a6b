/*
 * A notification dialog that passes every layout argument unchanged to NotificationDialog and only
 * changes how content is shown. A text/plain content type dismisses the dialog at once. A url/ext
 * type loads the body into the web view and makes its layout visible.
 */
package es.dravonix.app.juasapp.huawei.gcm;

import android.content.Context;
import android.view.View;

public class MyNewUserNotificationdialog extends NotificationDialog {

	public MyNewUserNotificationdialog(Context context, int idNotif,
			String messageHead, String message, String urlFromMessage,
			int dialogLeft, int dialogTop, int dialogRight, int dialogBottom,
			int paddingLeft, int paddingTop, int paddingRight,
			int paddingBottom, RichNotificationWC richNotificationWC) {
		super(context, idNotif, messageHead, message, urlFromMessage, dialogLeft,
				dialogTop, dialogRight, dialogBottom, paddingLeft, paddingTop,
				paddingRight, paddingBottom, richNotificationWC);

	}

	/**
	 * Any other content type leaves the views as they are.
	 */
	protected void setAttributesVisibility() {

		if (notContentType.contains("text/plain")) {
			this.dismiss();
		} else {
			if (notContentType.contains("url/ext")) {
				mWebView.loadUrl(dialogBody);
				mRelativeLayoutWebView.setVisibility(View.VISIBLE);
			}
		}
	}
}
