/*
 * Untitled progress dialog inflated from dialog_progress and centered horizontally.
 */
package ru.obnevel.vk;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public class DialogProgress extends Dialog {

    private View mRootLayout;

    public DialogProgress(Context context) {
        super(context, R.style.AppDialog);

        WindowManager.LayoutParams wlmp = getWindow().getAttributes();
        wlmp.gravity = Gravity.CENTER_HORIZONTAL;
        getWindow().setAttributes(wlmp);

        setTitle(null);
        // Back presses and outside taps can't close it; it has to be dismissed in code.
        setCancelable(false);
        setOnCancelListener(null);

        mRootLayout = View.inflate(context, R.layout.dialog_progress, null);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        addContentView(mRootLayout, params);
    }

    private void doKeepDialog() {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(getWindow().getAttributes());

        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        getWindow().setAttributes(lp);
    }

    @Override
    public void show() {
        super.show();

        // Sizing runs after super.show(), once the window is shown, so its width and height become
        // wrap-content.
        doKeepDialog();
    }

}
