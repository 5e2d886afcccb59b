/*
 * Extends WebView so that a single registered listener hears every scroll change. The overridden
 * onScrollChanged first lets WebView do its own handling, then forwards the new and old offsets
 * together with the view itself. The listener can be replaced at any time.
 */
package ez.ezprice2.other;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A WebView that reports its own scroll changes to one listener (the page's scroll position, as
 * WebView.onScrollChanged gives it).
 */
public class ObservableWebView extends WebView {

    public interface OnScrollChangeListener {
        void onScrollChange(WebView view, int scrollX, int scrollY, int oldScrollX, int oldScrollY);
    }

    private OnScrollChangeListener mOnScrollChangeListener;

    public ObservableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // With no listener set, scrolling behaves exactly as in a plain WebView.
        if (mOnScrollChangeListener != null) {
            mOnScrollChangeListener.onScrollChange(this, l, t, oldl, oldt);
        }
    }

    public void setOnScrollChangeListener(OnScrollChangeListener onScrollChangeListener) {
        mOnScrollChangeListener = onScrollChangeListener;
    }
}
