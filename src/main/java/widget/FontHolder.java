/*
 * Ties a text view to the typeface applied to it and whether it is attached.
 */
package widget;

import android.graphics.Typeface;
import android.widget.TextView;

public final class FontHolder {
    public TextView textView;
    public Typeface typeface;
    public boolean attached;
}
