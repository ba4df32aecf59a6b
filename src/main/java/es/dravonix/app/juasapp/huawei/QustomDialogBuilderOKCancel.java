/*
 * Adds only return types to the styled builder: each override calls the parent and returns this
 * class, so chained calls keep it. The accept and cancel buttons come from AlertDialog.Builder's
 * own setters.
 */
package es.dravonix.app.juasapp.huawei;

import android.content.Context;

/**
 * The app's alert dialog for a question with an accept and a cancel answer.
 */
public class QustomDialogBuilderOKCancel extends QustomDialogBuilder {

    public QustomDialogBuilderOKCancel(Context context) {
        super(context);
    }

    @Override
    public QustomDialogBuilderOKCancel setTitle(CharSequence title) {
        super.setTitle(title);
        return this;
    }

    @Override
    public QustomDialogBuilderOKCancel setMessage(CharSequence message) {
        super.setMessage(message);
        return this;
    }

    @Override
    public QustomDialogBuilderOKCancel setCustomView(int layout, Context context) {
        super.setCustomView(layout, context);
        return this;
    }
}
