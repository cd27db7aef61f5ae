/*
 * Stand-in for com.bigkoo.alertview.OnDismissListener (the AlertView library), which no
 * registry here serves. Written from its callers.
 */
package com.bigkoo.alertview;

public interface OnDismissListener {
    /** @param o the AlertView that was dismissed */
    void onDismiss(Object o);
}
