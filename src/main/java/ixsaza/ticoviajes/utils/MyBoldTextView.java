/*
 * A TextView inflated from XML that keeps the typeface from its attributes and only adds bold.
 */
package ixsaza.ticoviajes.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class MyBoldTextView extends TextView {

    public MyBoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(getTypeface(), Typeface.BOLD);
    }
}
