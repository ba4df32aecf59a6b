/*
 * Builds alert dialogs whose title and message can sit inside an inflated layout. Both texts are
 * kept in fields, and each setter calls showTexts, which puts them on the builder itself or into
 * the layout's views. Because of this, setTitle, setMessage and setCustomView may be called in any
 * order.
 */
package es.dravonix.app.juasapp.huawei;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import es.dravonix.app.juasapp.R;

/**
 * An alert dialog in the app's style: setCustomView shows the given layout, with the title and the
 * message in its dialogTitle and dialogMessage views. Without it, the dialog shows them itself.
 */
public class QustomDialogBuilder extends AlertDialog.Builder {
    /**
     * Protected so that subclasses can add views to the inflated layout; it stays null until
     * setCustomView runs.
     */
    protected View customView;
    private CharSequence title;
    private CharSequence message;

    public QustomDialogBuilder(Context context) {
        super(context);
    }

    @Override
    public QustomDialogBuilder setTitle(CharSequence title) {
        this.title = title;
        showTexts();
        return this;
    }

    @Override
    public QustomDialogBuilder setMessage(CharSequence message) {
        this.message = message;
        showTexts();
        return this;
    }

    public QustomDialogBuilder setCustomView(int layout, Context context) {
        customView = LayoutInflater.from(context).inflate(layout, null);
        showTexts();
        setView(customView);
        return this;
    }

    /**
     * Once a layout exists, the builder's own title and message are cleared so that they are not
     * shown twice. The layout must hold TextViews with the ids dialogTitle and dialogMessage, or
     * the lookup or cast fails.
     */
    private void showTexts() {
        if (customView == null) {
            super.setTitle(title);
            super.setMessage(message);
        } else {
            super.setTitle(null);
            super.setMessage(null);
            ((TextView) customView.findViewById(R.id.dialogTitle)).setText(title);
            ((TextView) customView.findViewById(R.id.dialogMessage)).setText(message);
        }
    }
}
