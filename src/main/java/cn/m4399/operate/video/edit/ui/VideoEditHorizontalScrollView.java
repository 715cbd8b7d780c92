/*
 * A HorizontalScrollView that reports scroll changes to its own listener type and can skip one
 * change on request. Calling setSuppressScrollCallback(true) drops exactly the next
 * onScrollChanged report and then clears the flag.
 */
package cn.m4399.operate.video.edit.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

import androidx.annotation.Nullable;

public class VideoEditHorizontalScrollView extends HorizontalScrollView {
    private OnScrollChangeListener scrollListener;
    private boolean suppressScrollCallback;

    public VideoEditHorizontalScrollView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSuppressScrollCallback(boolean suppress) {
        this.suppressScrollCallback = suppress;
    }

    @Nullable
    public OnScrollChangeListener getOnScrollChangeListener() {
        return scrollListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // The flag is one-shot: if no scroll change follows, it stays set and swallows the next
        // change that does occur.
        if (suppressScrollCallback) {
            suppressScrollCallback = false;
            return;
        }

        if (scrollListener != null) {
            scrollListener.onScrolled(this, l, t, oldl, oldt);
        }
    }

    /**
     * Takes the nested interface, so it overloads, rather than replaces, the platform View setter
     * of the same name.
     */
    public void setOnScrollChangeListener(@Nullable OnScrollChangeListener l) {
        this.scrollListener = l;
    }

    public interface OnScrollChangeListener {
        void onScrolled(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY);
    }
}
