/*
 * Builds and at once shows a dialog for a push notification whose content is either plain text or
 * a web page. The constructor inflates the layout passed in and finds each view by the resource
 * ids it is given. It then links the given web view client to this dialog, fills the views and
 * shows the dialog. If showing throws, the exception is recorded in Crashlytics rather than passed
 * to the caller.
 */
package es.dravonix.app.juasapp.huawei.gcm;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public abstract class NotificationDialog extends Dialog {

    /**
     * Refers to this same instance; the button's click listener dismisses the dialog through it.
     */
    private final NotificationDialog mNotificationDialog;

    protected String dialogTitle;

    protected String dialogBody;

    protected String notContentType;

    protected Button mButton;
    protected RelativeLayout mRelativeLayoutProgress;
    protected RelativeLayout mRelativeLayoutWebView;
    protected RelativeLayout mRelativeLayoutText;
    protected WebView mWebView;
    protected TextView mTitle;
    protected TextView mBody;


    public NotificationDialog(Context context, int theme, String title, String body, String notContentType, int layout, int layoutWebview, int layoutText, int layoutProgress, int webviewId, int titleId, int bodyId, int buttonId, RichNotificationWC richNotificationWC) {
        super(context, theme);
        mNotificationDialog = this;
        setContentView(layout);

        mRelativeLayoutProgress = findViewById(layoutProgress);
        mRelativeLayoutWebView = findViewById(layoutWebview);
        mRelativeLayoutText = findViewById(layoutText);
        mWebView = findViewById(webviewId);
        // The client has to get the dialog before the web view starts loading, so that its
        // onPageFinished can hide this dialog's progress layout.
        richNotificationWC.setNotifDialog(this);
        mWebView.setWebViewClient(richNotificationWC);
        mWebView.getSettings().setJavaScriptEnabled(true);

        mTitle = findViewById(titleId);
        mBody = findViewById(bodyId);

        mButton = findViewById(buttonId);
        mButton.setOnClickListener(view -> mNotificationDialog.dismiss());

        this.dialogTitle = title;
        this.dialogBody = body;
        this.notContentType = notContentType;

        setAttributesVisibility();

        // A failure while showing leaves the object fully built; the caller gets no exception and
        // no sign that the dialog is not on screen.
        try {
            this.show();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }



    /**
     * Matching uses contains, so a value such as "text/plain; charset=utf-8" still takes the text
     * branch. When the type is "url/ext", the body is loaded as a URL and the progress layout
     * stays visible until the page finishes. Any other value leaves every layout as the XML
     * defines it, and a null type throws NullPointerException.
     */
    protected void setAttributesVisibility() {
        if (this.notContentType.contains("text/plain")) {
            mTitle.setText(this.dialogTitle);
            mBody.setText(this.dialogBody);
            mRelativeLayoutProgress.setVisibility(View.INVISIBLE);
            mRelativeLayoutText.setVisibility(View.VISIBLE);
        } else if (this.notContentType.contains("url/ext")) {
            mWebView.loadUrl(dialogBody);
            mRelativeLayoutWebView.setVisibility(View.VISIBLE);
        }
    }
}
