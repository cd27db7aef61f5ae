/*
 * Stand-in for kankan.wheel.widget.OnWheelScrollListener (the android-wheel library), which no
 * registry here serves. Written from its callers.
 */
package kankan.wheel.widget;

public interface OnWheelScrollListener {
    /** The user started moving the wheel. */
    void onScrollingStarted(WheelView wheel);

    /** The wheel came to rest; getCurrentItem() gives the chosen item. */
    void onScrollingFinished(WheelView wheel);
}
