package ez.ezprice2.other;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Loads an icon font from assets and applies it to views, so their text can hold the font's
 * glyphs (the fa_* strings).
 */
public class FontManager {

    /**
     * assetPath is relative to the assets folder, e.g. "fonts/fontawesome-webfont.ttf".
     */
    public static Typeface getTypeface(Context context, String assetPath) {
        return Typeface.createFromAsset(context.getAssets(), assetPath);
    }

    /**
     * A TextView (Buttons included) gets the typeface itself. A ViewGroup passes it on to every
     * descendant. Other views are left alone.
     */
    public static void markAsIconContainer(View v, Typeface typeface) {
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                markAsIconContainer(child, typeface);
            }
        } else if (v instanceof TextView) {
            ((TextView) v).setTypeface(typeface);
        }
    }
}
