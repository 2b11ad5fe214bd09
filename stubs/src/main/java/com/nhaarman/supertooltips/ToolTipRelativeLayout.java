// Stand-in for com.nhaarman.supertooltips.ToolTipRelativeLayout (nhaarman's SuperToolTips
// library): only the members the app calls, written from its callers.
package com.nhaarman.supertooltips;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Overlay layout holding the tooltip bubbles. Each bubble is placed at every layout pass just
 * under its anchor, centered on it and kept inside this layout.
 */
public class ToolTipRelativeLayout extends RelativeLayout {

    public ToolTipRelativeLayout(Context context) {
        super(context);
    }

    public ToolTipRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToolTipView showToolTipForView(ToolTip toolTip, View anchor) {
        ToolTipView toolTipView = new ToolTipView(getContext(), toolTip, anchor);
        addView(toolTipView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return toolTipView;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int[] own = new int[2];
        int[] anchor = new int[2];
        getLocationInWindow(own);
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof ToolTipView) {
                ToolTipView child = (ToolTipView) getChildAt(i);
                child.mAnchor.getLocationInWindow(anchor);
                int width = child.getMeasuredWidth();
                int height = child.getMeasuredHeight();
                int x = anchor[0] - own[0] + (child.mAnchor.getWidth() - width) / 2;
                int y = anchor[1] - own[1] + child.mAnchor.getHeight();
                x = Math.max(0, Math.min(x, getWidth() - width));
                y = Math.max(0, Math.min(y, getHeight() - height));
                child.layout(x, y, x + width, y + height);
            }
        }
    }
}
