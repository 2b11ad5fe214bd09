// Stand-in for com.nhaarman.supertooltips.ToolTipView (nhaarman's SuperToolTips library): only the
// members the app calls, written from its callers.
package com.nhaarman.supertooltips;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The tooltip bubble: a coloured text placed by its {@link ToolTipRelativeLayout} under the
 * anchor view. A tap removes it and tells the listener.
 */
public class ToolTipView extends TextView {

    final View mAnchor;
    private OnToolTipViewClickedListener mListener;
    // Set by the app; its meaning is not known from the callers, so it is only kept.
    private boolean mInternal;

    ToolTipView(Context context, ToolTip toolTip, View anchor) {
        super(context);
        mAnchor = anchor;
        setText(toolTip.mTextResId);
        setTextColor(toolTip.mTextColor);
        setBackgroundColor(toolTip.mColor);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                getResources().getDisplayMetrics());
        setPadding(padding, padding, padding, padding);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                remove();
                if (mListener != null) {
                    mListener.onToolTipViewClicked(ToolTipView.this);
                }
            }
        });
    }

    public void setInternal(boolean internal) {
        mInternal = internal;
    }

    public void setOnToolTipViewClickedListener(OnToolTipViewClickedListener listener) {
        mListener = listener;
    }

    /**
     * Detaches the bubble from its layout; nothing happens when it is already gone.
     */
    public void remove() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    public interface OnToolTipViewClickedListener {
        void onToolTipViewClicked(ToolTipView toolTipView);
    }
}
