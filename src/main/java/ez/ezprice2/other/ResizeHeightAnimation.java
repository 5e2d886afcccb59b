package ez.ezprice2.other;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates a view's layout height (in pixels) from startHeight to targetHeight. Note the order of
 * the arguments: the target comes first, e.g. (view, 0, 88) collapses an 88 px view.
 */
public class ResizeHeightAnimation extends Animation {
    private View view;
    private int targetHeight;
    private int startHeight;

    public ResizeHeightAnimation(View view, int targetHeight, int startHeight) {
        this.view = view;
        this.targetHeight = targetHeight;
        this.startHeight = startHeight;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        int newHeight = (int) (startHeight + (targetHeight - startHeight) * interpolatedTime);
        view.getLayoutParams().height = newHeight;
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
