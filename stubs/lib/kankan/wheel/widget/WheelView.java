/*
 * Stand-in for kankan.wheel.widget.WheelView (the android-wheel library), which no registry here
 * serves. Written from its callers: a scrolling wheel over a list of labels, built on
 * android.widget.NumberPicker (which always shows three rows).
 */
package kankan.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import java.util.ArrayList;
import java.util.List;

public class WheelView extends NumberPicker {

    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();
    private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;
    private boolean stepPosted;
    private final Runnable scrollStep = new Runnable() {
        @Override
        public void run() {
            stepPosted = false;
            computeScroll();
        }
    };

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // no text field to type into: the wheel is only scrolled
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        setWrapSelectorWheel(false);
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChange(NumberPicker view, int state) {
                int old = scrollState;
                scrollState = state;
                if (old == SCROLL_STATE_IDLE && state != SCROLL_STATE_IDLE) {
                    notifyScrollingStarted();
                } else if (old != SCROLL_STATE_IDLE && state == SCROLL_STATE_IDLE) {
                    notifyScrollingFinished();
                }
            }
        });
    }

    /** Shows these labels; item i is labels[i]. */
    public void setItems(String[] labels) {
        setDisplayedValues(null);
        setMinValue(0);
        setMaxValue(labels.length - 1);
        setDisplayedValues(labels);
        setWrapSelectorWheel(false);
    }

    public int getCurrentItem() {
        return getValue();
    }

    /** Moves the wheel without telling the listeners. */
    public void setCurrentItem(int index) {
        setValue(index);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    @Override
    public void scrollBy(int x, int y) {
        int before = getValue();
        super.scrollBy(x, y);
        // A tap on the upper or lower row, a key, or the snap after a drag moves the wheel
        // with no touch scroll going on: report that move as a scroll of its own.
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && getValue() != before) {
            notifyScrollingStarted();
            notifyScrollingFinished();
        }
    }

    /*
     * NumberPicker moves its scroll animations (fling, snap, key and tap steps) from computeScroll,
     * which only a draw calls: step them on the animation clock too, so the wheel also turns where
     * nothing draws it. The animations go by the time, so the extra steps change nothing on screen.
     */
    @Override
    public void invalidate() {
        super.invalidate();
        if (!stepPosted && isAttachedToWindow()) {
            stepPosted = true;
            postOnAnimation(scrollStep);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(scrollStep);
        stepPosted = false;
        super.onDetachedFromWindow();
    }

    private void notifyScrollingStarted() {
        for (OnWheelScrollListener l : scrollingListeners)
            l.onScrollingStarted(this);
    }

    private void notifyScrollingFinished() {
        for (OnWheelScrollListener l : scrollingListeners)
            l.onScrollingFinished(this);
    }
}
