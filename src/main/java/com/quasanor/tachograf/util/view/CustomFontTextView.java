/*
 * A text view that applies the Roboto Regular font from the app's assets. All three constructors
 * route through init, so it is set however the view is created.
 */
package com.quasanor.tachograf.util.view;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.Log;

public class CustomFontTextView extends AppCompatTextView {
    public CustomFontTextView(Context context) {
        super(context);
        init(context, null);
    }

    public CustomFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CustomFontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public void init(Context context, AttributeSet attrs) {
        try {
            // createFromAsset throws a RuntimeException for a missing or unreadable font. It is
            // logged and the default typeface stays.
            setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/roboto-regular.ttf"));
        } catch (RuntimeException e) {
            Log.d("TAG", e.getMessage());
        }
    }
}
