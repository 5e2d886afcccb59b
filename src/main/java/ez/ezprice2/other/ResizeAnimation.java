/*
 * On each animation frame, sets a view's layout params to a size between two given sizes and
 * requests a new layout, so the parent measures the view again instead of only scaling its
 * drawing. willChangeBounds returning true tells the framework that the view's bounds move during
 * the animation.
 */
package ez.ezprice2.other;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates a view's layout width and height (in pixels) from one size to another.
 */
public class ResizeAnimation extends Animation {
    private View mView;
    private float mFromWidth;
    private float mFromHeight;
    private float mToWidth;
    private float mToHeight;

    public ResizeAnimation(View v, float fromWidth, float fromHeight, float toWidth, float toHeight) {
        mView = v;
        mFromWidth = fromWidth;
        mFromHeight = fromHeight;
        mToWidth = toWidth;
        mToHeight = toHeight;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // This is a linear blend: at interpolatedTime 0.5, a width going from 100 to 300 gives
        // 200. The int casts below truncate, so 150.7 becomes 150.
        float width = (mToWidth - mFromWidth) * interpolatedTime + mFromWidth;
        float height = (mToHeight - mFromHeight) * interpolatedTime + mFromHeight;
        ViewGroup.LayoutParams p = mView.getLayoutParams();
        p.width = (int) width;
        p.height = (int) height;
        mView.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
