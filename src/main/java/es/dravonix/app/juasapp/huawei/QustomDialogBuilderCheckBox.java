/*
 * Extends the styled builder: after the layout is inflated, it adds a clickable link view and a
 * checkbox under the layout's root. Callers read the checkbox afterwards through isSwitchChecked.
 */
package es.dravonix.app.juasapp.huawei;

import android.content.Context;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import es.dravonix.app.juasapp.R;

/**
 * The app's alert dialog with a link under the message and a "don't show again" switch.
 */
public class QustomDialogBuilderCheckBox extends QustomDialogBuilder {
    private Spanned link;
    private CheckBox dontShowAgain;

    public QustomDialogBuilderCheckBox(Context context) {
        super(context);
    }

    @Override
    public QustomDialogBuilderCheckBox setTitle(CharSequence title) {
        super.setTitle(title);
        return this;
    }

    @Override
    public QustomDialogBuilderCheckBox setMessage(CharSequence message) {
        super.setMessage(message);
        return this;
    }

    /**
     * The link is read only inside setCustomView, so call this first; a link set later never
     * reaches the dialog.
     */
    public QustomDialogBuilderCheckBox setLink(Spanned link) {
        this.link = link;
        return this;
    }

    @Override
    public QustomDialogBuilderCheckBox setCustomView(int layout, Context context) {
        super.setCustomView(layout, context);
        // The layout's root must be a ViewGroup, or this cast fails. Both new views go after its
        // existing children.
        ViewGroup root = (ViewGroup) customView;
        TextView linkView = new TextView(context);
        linkView.setText(link);
        // LinkMovementMethod makes the link spans in the text respond to taps.
        linkView.setMovementMethod(LinkMovementMethod.getInstance());
        root.addView(linkView);
        dontShowAgain = new CheckBox(context);
        dontShowAgain.setText(R.string.dont_show_again);
        root.addView(dontShowAgain);
        return this;
    }

    public boolean isSwitchChecked() {
        // Returns false when setCustomView was never called, since no checkbox exists then.
        return dontShowAgain != null && dontShowAgain.isChecked();
    }
}
