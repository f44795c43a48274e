/*
 * Both constructors load a Roboto Light typeface from the app's assets, so views made from XML and
 * in code get the same font.
 */
package velvilia.com.velvilia.customview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text view in the light Roboto font.
 */
public class MyTextViewLight extends TextView {

    public MyTextViewLight(Context context) {
        super(context);
        setLightFont();
    }

    public MyTextViewLight(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLightFont();
    }

    private void setLightFont() {
        // The layout editor's preview skips loading the asset and keeps the default font.
        if (!isInEditMode()) {
            setTypeface(Typeface.createFromAsset(getContext().getAssets(), "Roboto-Light.ttf"));
        }
    }
}
