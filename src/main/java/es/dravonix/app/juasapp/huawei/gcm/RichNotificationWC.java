/*
 * A web view client for notification dialogs. It turns navigation to URLs that carry action
 * markers into calls to overridable hooks. It also hides the linked dialog's progress layout once
 * a page has loaded.
 */
package es.dravonix.app.juasapp.huawei.gcm;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public abstract class RichNotificationWC extends WebViewClient {

    protected NotificationDialog notifDialog = null;

    /**
     * The markers are checked in a fixed order and matched as substrings, so only the first match
     * runs. For example, a URL containing both goConf and goExit runs only goConf. The hook's
     * result goes back to the web view: true stops it loading the URL, while false, the default
     * here, lets it load.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        if (url.contains("goMgm")) {
            return goMgm();
        } else if (url.contains("goConf")) {
            return goConf();
        } else if (url.contains("goPromo")) {
            return goPromo();
        } else if (url.contains("goLink")) {
            return goLink();
        } else if (url.contains("goApp")) {
            return goApp();
        } else if (url.contains("goExit")) {
            return goExit();
        }

        return false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // notifDialog stays null until setNotifDialog runs. The NotificationDialog constructor
        // sets it before it attaches this client.
        if (notifDialog != null && notifDialog.mRelativeLayoutProgress != null) {
            notifDialog.mRelativeLayoutProgress.setVisibility(View.INVISIBLE);
        }
    }

    protected void setNotifDialog(NotificationDialog notifDialog) {
        this.notifDialog = notifDialog;
    }

    /**
     * Each hook here returns false, so the web view loads the URL itself unless a subclass
     * overrides the hook and returns true.
     */
    protected boolean goMgm() {
        return false;
    }

    protected boolean goConf() {
        return false;
    }

    protected boolean goPromo() {
        return false;
    }

    protected boolean goLink() {
        return false;
    }

    protected boolean goApp() {
        return false;
    }

    protected boolean goExit() {
        return false;
    }

}
