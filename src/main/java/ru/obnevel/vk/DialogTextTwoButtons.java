/*
 * Modal dialog with a message, an editable field and up to two buttons, whose presses go to a
 * single Listener. A caller sets buttons, message and field through the setters, then calls show,
 * which fixes the window size. Each press passes the button index (0 or 1) and the field's current
 * text to the listener; the dialog is not cancelable, so it closes only through these presses or
 * from code.
 */
package ru.obnevel.vk;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

public class DialogTextTwoButtons extends Dialog {

    public interface Listener {

        /**
         * Returning true asks the dialog to dismiss; for button 2 the dialog closes whatever is
         * returned.
         */
        public boolean onButtonClick(DialogTextTwoButtons dialog, int index, String text);

    }

    private View mRootLayout;

    private TextView mTextMessage;

    private EditText mEditText;

    private AnimatedFrameLayout mBgButton1;

    private TextView mTextButton1;

    private AnimatedFrameLayout mBgButton2;

    private TextView mTextButton2;

    private Listener mListener;

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public DialogTextTwoButtons(Context context) {
        super(context, R.style.AppDialog);

        WindowManager.LayoutParams wlmp = getWindow().getAttributes();
        wlmp.gravity = Gravity.CENTER;
        getWindow().setAttributes(wlmp);

        setTitle(null);
        setCancelable(false);
        setOnCancelListener(null);

        Resources res = context.getResources();

        // Both ripple colors are black; AnimatedFrameLayout forces their alpha to 0x33, so press
        // feedback is a faint dark tint.
        int itemsTapedColor = res.getColor(R.color.app_black);
        int itemsCircleColor = res.getColor(R.color.app_black);

        mRootLayout = View.inflate(context, R.layout.dialog_text_two_buttons, null);

        mTextMessage = (TextView) mRootLayout.findViewById(R.id.textMessage);
        mTextMessage.setTypeface(Font.getRegular());

        mEditText = (EditText) mRootLayout.findViewById(R.id.editText);
        mEditText.setTypeface(Font.getRegular());

        mBgButton1 = (AnimatedFrameLayout) mRootLayout.findViewById(R.id.bgButton1);
        mBgButton1.setBackgroundTapedColor(itemsTapedColor);
        mBgButton1.setCircleColor(itemsCircleColor);

        mTextButton1 = (TextView) mRootLayout.findViewById(R.id.textButton1);
        mTextButton1.setTypeface(Font.getRegular());
        mTextButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a listener the first button simply closes the dialog; with one, it stays
                // open unless the listener returns true, which lets a caller turn down the field
                // text.
                if (mListener != null) {
                    if (mListener.onButtonClick(DialogTextTwoButtons.this,
                            0,
                            mEditText.getText().toString())) {
                        dismiss();
                    }
                } else {
                    dismiss();
                }
            }
        });

        mBgButton2 = (AnimatedFrameLayout) mRootLayout.findViewById(R.id.bgButton2);
        mBgButton2.setBackgroundTapedColor(itemsTapedColor);
        mBgButton2.setCircleColor(itemsCircleColor);

        mTextButton2 = (TextView) mRootLayout.findViewById(R.id.textButton2);
        mTextButton2.setTypeface(Font.getRegular());
        mTextButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is still told of the press, but the dismiss below runs whatever it
                // answers.
                if ((mListener != null) &&
                        mListener.onButtonClick(DialogTextTwoButtons.this,
                                1,
                                mEditText.getText().toString())) {
                    dismiss();
                }
                dismiss();
            }
        });

        // Content width is dialog_width in pixels; doKeepDialog later sets the window to the same
        // dimension.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(context.getResources().getDimensionPixelOffset(R.dimen.dialog_width), FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        addContentView(mRootLayout, params);
    }

    /**
     * A null label hides that button's whole ripple frame with GONE, so a one-button dialog leaves
     * no space for the other. Two bare null literals are ambiguous between this and the Integer
     * overload and won't compile; cast one.
     */
    public void setButtons(String button1, String button2) {
        if (button1 != null) {
            mBgButton1.setVisibility(View.VISIBLE);
            mTextButton1.setText(button1);
        } else {
            mBgButton1.setVisibility(View.GONE);
        }

        if (button2 != null) {
            mBgButton2.setVisibility(View.VISIBLE);
            mTextButton2.setText(button2);
        } else {
            mBgButton2.setVisibility(View.GONE);
        }
    }

    /**
     * Labels here are string resource ids, boxed so that null can hide a button as in the String
     * overload.
     */
    public void setButtons(Integer button1, Integer button2) {
        if (button1 != null) {
            mBgButton1.setVisibility(View.VISIBLE);
            mTextButton1.setText(button1);
        } else {
            mBgButton1.setVisibility(View.GONE);
        }

        if (button2 != null) {
            mBgButton2.setVisibility(View.VISIBLE);
            mTextButton2.setText(button2);
        } else {
            mBgButton2.setVisibility(View.GONE);
        }
    }

    public void setMessage(String message) {
        mTextMessage.setText(message);
    }

    public void setMessage(int message) {
        // The resource string is parsed as HTML, so tags such as <b> in it render as styling; the
        // String overload shows text as is.
        mTextMessage.setText(Html.fromHtml(getContext().getResources().getString(message)));
    }

    public void setMessageGravity(int gravity) {
        mTextMessage.setGravity(gravity);
    }

    public void setFieldText(String text) {
        mEditText.setText(text);
    }

    /**
     * The int is a string resource id, not a number to display.
     */
    public void setFieldText(int text) {
        mEditText.setText(text);
    }

    public void setFieldHint(String text) {
        mEditText.setHint(text);
    }

    public void setFieldHint(int text) {
        mEditText.setHint(text);
    }

    private void doKeepDialog() {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(getWindow().getAttributes());

        // Applied after super.show(): width is dialog_width in pixels, and height matches the
        // parent so the centered content sits in a full-height window.
        lp.width = getContext().getResources().getDimensionPixelSize(R.dimen.dialog_width);
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;

        getWindow().setAttributes(lp);
    }

    @Override
    public void show() {
        super.show();

        doKeepDialog();
    }

}
