/*
 * Sets a view's outline to its bounds, using ViewOutlineProvider, which exists only from API 21.
 */
package ru.obnevel.vk.design.internal;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewOutlineProvider;

@SuppressLint("NewApi")
class ViewUtilsLollipop {
    static void setBoundsViewOutlineProvider(View view) {
        view.setOutlineProvider(ViewOutlineProvider.BOUNDS);
    }
}
