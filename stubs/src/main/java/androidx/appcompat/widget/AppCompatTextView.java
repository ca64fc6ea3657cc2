// Stand-in for androidx.appcompat's AppCompatTextView, written for this project from how its code calls it; not the real library.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** A plain TextView; constructible from code and from layout inflation. */
public class AppCompatTextView extends TextView {
    /**
     * Unlike androidx's class, no AppCompat tinting or autosizing is applied in any constructor.
     */
    public AppCompatTextView(Context context) {
        super(context);
    }

    public AppCompatTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppCompatTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
