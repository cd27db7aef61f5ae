/*
 * Stand-in for com.bigkoo.alertview.OnItemClickListener (the AlertView library), which no
 * registry here serves. Written from its callers.
 */
package com.bigkoo.alertview;

public interface OnItemClickListener {
    /**
     * @param o        the AlertView that was clicked
     * @param position 0, 1, ... for the destructive buttons and then the others; -1 for cancel
     */
    void onItemClick(Object o, int position);
}
