/* Stand-in for Google Sign-In's SignInButton: a plain labelled button. */
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Extends TextView, not FrameLayout as the real button does; setSize only sets a width.
 */
public class SignInButton extends TextView {
    public static final int SIZE_STANDARD = 0;
    public static final int SIZE_WIDE = 1;

    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Iniciar sesión con Google");
        setGravity(Gravity.CENTER);
        setPadding(24, 24, 24, 24);
        setBackgroundColor(0xFF4285F4);
        setTextColor(0xFFFFFFFF);
        setClickable(true);
    }

    public void setSize(int size) {
        setMinWidth(size == SIZE_WIDE ? 480 : 0);
    }
}
