package fonts;

import android.graphics.Typeface;

// Handed in by the host.
public interface TypefaceCallback {
    /**
     * PrintTask kind 7 hands the loaded typeface here.
     */
    void onTypefaceLoaded(Typeface typeface);
}
