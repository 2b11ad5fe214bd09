// Stand-in for com.nhaarman.supertooltips.ToolTip (nhaarman's SuperToolTips library): only the
// members the app calls, written from its callers.
package com.nhaarman.supertooltips;

/**
 * What a tooltip shows: a text resource and its colours.
 */
public class ToolTip {

    public enum AnimationType {
        FROM_MASTER_VIEW
    }

    int mTextResId;
    int mColor;
    int mTextColor;
    AnimationType mAnimationType;

    public ToolTip withText(int resId) {
        mTextResId = resId;
        return this;
    }

    public ToolTip withColor(int color) {
        mColor = color;
        return this;
    }

    public ToolTip withTextColor(int color) {
        mTextColor = color;
        return this;
    }

    /**
     * Stored only; the bubble appears without animation.
     */
    public ToolTip withAnimationType(AnimationType animationType) {
        mAnimationType = animationType;
        return this;
    }
}
