package ez.ezprice2.other;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that reports when scrolling has settled. Callers start the check with
 * startScrollerTask (usually on ACTION_UP); the position is sampled every CHECK_DELAY ms and the
 * listener fires once when two samples are equal.
 */
public class CustomScrollView extends ScrollView {

    public interface OnScrollStoppedListener {
        void onScrollStopped();
    }

    private static final int CHECK_DELAY = 100;

    private Runnable scrollerTask;
    private int initialPosition;
    private OnScrollStoppedListener onScrollStoppedListener;

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);

        scrollerTask = new Runnable() {
            public void run() {
                int newPosition = getScrollY();
                if (initialPosition - newPosition == 0) {
                    // has stopped
                    if (onScrollStoppedListener != null) {
                        onScrollStoppedListener.onScrollStopped();
                    }
                } else {
                    // still moving: sample again later
                    initialPosition = getScrollY();
                    CustomScrollView.this.postDelayed(scrollerTask, CHECK_DELAY);
                }
            }
        };
    }

    public void setOnScrollStoppedListener(CustomScrollView.OnScrollStoppedListener listener) {
        onScrollStoppedListener = listener;
    }

    public void startScrollerTask() {
        initialPosition = getScrollY();
        CustomScrollView.this.postDelayed(scrollerTask, CHECK_DELAY);
    }
}
