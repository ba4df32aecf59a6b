/*
 * Stand-in for the showcase tooltip library's GuideView (the library is not served): a small
 * tooltip with a title and a text, laid over the activity just below its target view, that goes
 * away on a touch as its DismissType says.
 */
package smartdevelop.ir.eram.showcaseviewlib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import smartdevelop.ir.eram.showcaseviewlib.config.DismissType;

public class GuideView extends FrameLayout {
    private final View target;
    private final DismissType dismissType;
    private final LinearLayout bubble;

    private GuideView(Context context, Builder builder) {
        super(context);
        target = builder.target;
        dismissType = builder.dismissType;
        // The stub only dims the whole window behind the tooltip, whereas the library's GuideView
        // also leaves a clear highlight over the target view and draws an indicator from the
        // target to the message box.
        setBackgroundColor(0x99000000);
        bubble = new LinearLayout(context);
        bubble.setOrientation(LinearLayout.VERTICAL);
        bubble.setBackgroundColor(0xFFFFFFFF);
        bubble.setPadding(32, 24, 32, 24);
        TextView title = new TextView(context);
        title.setText(builder.title);
        title.setTextSize(builder.titleTextSize);
        title.setTextColor(0xFF000000);
        TextView text = new TextView(context);
        text.setText(builder.contentText);
        text.setTextSize(builder.contentTextSize);
        text.setTextColor(0xFF333333);
        bubble.addView(title);
        bubble.addView(text);
        addView(bubble, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void show() {
        ViewGroup decor = (ViewGroup) ((Activity) getContext()).getWindow().getDecorView();
        decor.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (target != null) {
            Rect rect = new Rect();
            target.getGlobalVisibleRect(rect);
            // The bubble always sits at the target's bottom edge here, at the left side of the
            // window, whereas the library lines its message box up with the target and puts it
            // above the target when the target lies in the lower half of the view.
            bubble.setTranslationY(rect.bottom);
        }
    }

    public void dismiss() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return true;
        }
        Rect targetRect = new Rect();
        boolean onTarget = target != null && target.getGlobalVisibleRect(targetRect)
                && targetRect.contains((int) event.getRawX(), (int) event.getRawY());
        Rect bubbleRect = new Rect();
        bubble.getGlobalVisibleRect(bubbleRect);
        boolean inside = bubbleRect.contains((int) event.getRawX(), (int) event.getRawY());
        if (dismissType == DismissType.anywhere || (dismissType == DismissType.outside && !inside)
                || (dismissType == DismissType.targetView && onTarget)) {
            dismiss();
        }
        return true;
    }

    public static class Builder {
        private final Context context;
        private View target;
        private String title;
        private String contentText;
        private DismissType dismissType = DismissType.targetView;
        private int titleTextSize = 18;
        private int contentTextSize = 14;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTargetView(View view) {
            target = view;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setContentText(String contentText) {
            this.contentText = contentText;
            return this;
        }

        public Builder setDismissType(DismissType dismissType) {
            this.dismissType = dismissType;
            return this;
        }

        public Builder setTitleTextSize(int size) {
            titleTextSize = size;
            return this;
        }

        public Builder setContentTextSize(int size) {
            contentTextSize = size;
            return this;
        }

        public GuideView build() {
            return new GuideView(context, this);
        }
    }
}
