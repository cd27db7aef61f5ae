/*
 * Stand-in for com.bigkoo.alertview.AlertView (the AlertView library), which no registry here
 * serves. Written from its callers: a title, a message, a cancel button and item buttons, shown
 * as an android.app.AlertDialog.
 */
package com.bigkoo.alertview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AlertView {

    public enum Style {
        ActionSheet, Alert
    }

    private final AlertDialog dialog;
    private OnDismissListener onDismissListener;

    /**
     * Items are the destructive buttons followed by the others; they report positions 0, 1, ...
     * The cancel button reports -1. AlertDialog has room for two item buttons (positive for
     * position 0, neutral for position 1).
     */
    public AlertView(String title, String msg, String cancel, String[] destructive, String[] others,
            Context context, Style style, final OnItemClickListener onItemClickListener) {
        List<String> items = new ArrayList<String>();
        if (destructive != null)
            items.addAll(Arrays.asList(destructive));
        if (others != null)
            items.addAll(Arrays.asList(others));

        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(msg);
        if (cancel != null)
            builder.setNegativeButton(cancel, clickReporting(onItemClickListener, -1));
        if (items.size() > 0)
            builder.setPositiveButton(items.get(0), clickReporting(onItemClickListener, 0));
        if (items.size() > 1)
            builder.setNeutralButton(items.get(1), clickReporting(onItemClickListener, 1));
        dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (onDismissListener != null)
                    onDismissListener.onDismiss(AlertView.this);
            }
        });
    }

    private DialogInterface.OnClickListener clickReporting(final OnItemClickListener listener, final int position) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                if (listener != null)
                    listener.onItemClick(AlertView.this, position);
            }
        };
    }

    public AlertView setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);
        return this;
    }

    public AlertView setOnDismissListener(OnDismissListener listener) {
        onDismissListener = listener;
        return this;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
