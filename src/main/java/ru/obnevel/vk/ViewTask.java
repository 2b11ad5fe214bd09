/*
 * Bare FrameLayout subclass with only a context constructor, adding no behavior.
 */
package ru.obnevel.vk;

import android.content.Context;
import android.widget.FrameLayout;

public class ViewTask extends FrameLayout {
    public ViewTask(Context context) {
        super(context);
    }
}
