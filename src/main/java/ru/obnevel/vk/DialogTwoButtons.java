/*
 * A centred modal dialog that shows a message and up to two buttons, with all its views built once
 * in the constructor from an inflated layout. Callers set the text with setMessage and setButtons,
 * and optionally a Listener, before calling show(). A click on either button goes to the listener
 * with index 0 or 1. The dialog dismisses itself when the listener returns true or when no
 * listener is set. Each show() then resizes the window to the dialog_width dimension and a
 * full-height layout.
 */
package ru.obnevel.vk;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

public class DialogTwoButtons extends Dialog
{
	/**
	 * Optional; while it is null, every button click simply dismisses the dialog.
	 */
	private Listener mListener;

	private View mRootLayout;
	private TextView mTextMessage;
	private AnimatedFrameLayout mBgButton1;
	private TextView mTextButton1;
	private AnimatedFrameLayout mBgButton2;
	private TextView mTextButton2;

	public interface Listener
	{
		/**
		 * index is 0 for the first button and 1 for the second; returning true dismisses the
		 * dialog, while false leaves it open.
		 */
		public boolean onButtonClick(DialogTwoButtons dialog, int index);
	}

	public void setListener(Listener listener)
	{
		mListener = listener;
	}

	public DialogTwoButtons(Context context)
	{
		super(context, R.style.AppDialog);
		WindowManager.LayoutParams wlmp = getWindow().getAttributes();
		wlmp.gravity = Gravity.CENTER;
		getWindow().setAttributes(wlmp);
		setTitle(null);
		// With cancelable off, neither the back key nor an outside touch cancels the dialog, so it
		// closes through the button handlers or an explicit dismiss().
		setCancelable(false);
		setOnCancelListener(null);

		Resources res = context.getResources();
		// Both buttons get one colour for the tapped background and the circle effect.
		int itemsTapedColor = res.getColor(R.color.app_black);
		int itemsCircleColor = res.getColor(R.color.app_black);

		mRootLayout = View.inflate(context, R.layout.dialog_two_buttons, null);

		mTextMessage = (TextView)mRootLayout.findViewById(R.id.textMessage);
		mTextMessage.setTypeface(Font.getRegular());

		mBgButton1 = (AnimatedFrameLayout)mRootLayout.findViewById(R.id.bgButton1);
		mBgButton1.setBackgroundTapedColor(itemsTapedColor);
		mBgButton1.setCircleColor(itemsCircleColor);

		mTextButton1 = (TextView)mRootLayout.findViewById(R.id.textButton1);
		mTextButton1.setTypeface(Font.getRegular());
		// The click handler sits on the text view, not on the animated background container around
		// it.
		mTextButton1.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (mListener != null)
				{
					if (mListener.onButtonClick(DialogTwoButtons.this, 0))
						dismiss();
				}
				else
					dismiss();
			}
		});

		mBgButton2 = (AnimatedFrameLayout)mRootLayout.findViewById(R.id.bgButton2);
		mBgButton2.setBackgroundTapedColor(itemsTapedColor);
		mBgButton2.setCircleColor(itemsCircleColor);

		mTextButton2 = (TextView)mRootLayout.findViewById(R.id.textButton2);
		mTextButton2.setTypeface(Font.getRegular());
		mTextButton2.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (mListener != null)
				{
					if (mListener.onButtonClick(DialogTwoButtons.this, 1))
						dismiss();
				}
				else
					dismiss();
			}
		});

		// The content is fixed to the dialog_width dimension, wraps its height and is centred in
		// the window.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(context.getResources().getDimensionPixelOffset(R.dimen.dialog_width), FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		addContentView(mRootLayout, params);
	}

	/**
	 * A null text hides that button's whole background container with GONE, so the other button
	 * takes the space; passing null for one argument gives a single-button dialog.
	 */
	public void setButtons(String buttonText1, String buttonText2)
	{
		if (buttonText1 != null)
		{
			mBgButton1.setVisibility(View.VISIBLE);
			mTextButton1.setText(buttonText1);
		}
		else
			mBgButton1.setVisibility(View.GONE);

		if (buttonText2 != null)
		{
			mBgButton2.setVisibility(View.VISIBLE);
			mTextButton2.setText(buttonText2);
		}
		else
			mBgButton2.setVisibility(View.GONE);
	}

	/**
	 * Same as the String version but with string resource ids; the Integer wrapper lets null hide
	 * a button, and setText(int) looks the id up.
	 */
	public void setButtons(Integer buttonText1, Integer buttonText2)
	{
		if (buttonText1 != null)
		{
			mBgButton1.setVisibility(View.VISIBLE);
			mTextButton1.setText(buttonText1);
		}
		else
			mBgButton1.setVisibility(View.GONE);

		if (buttonText2 != null)
		{
			mBgButton2.setVisibility(View.VISIBLE);
			mTextButton2.setText(buttonText2);
		}
		else
			mBgButton2.setVisibility(View.GONE);
	}

	public void setMessage(String message)
	{
		mTextMessage.setText(message);
	}

	public void setMessage(Spanned message)
	{
		mTextMessage.setText(message);
	}

	@SuppressWarnings("deprecation")
	public void setMessage(int message)
	{
		// The resource string is parsed as HTML, so markup in it becomes styling; the String
		// overload shows text exactly as given.
		mTextMessage.setText(Html.fromHtml(getContext().getResources().getString(message)));
	}

	public void setMessageGravity(int gravity)
	{
		mTextMessage.setGravity(gravity);
	}

	/**
	 * Copying the current attributes first means only width and height change; the width uses the
	 * same dimension as the content view.
	 */
	private void doKeepDialog()
	{
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(getWindow().getAttributes());
		lp.width = getContext().getResources().getDimensionPixelSize(R.dimen.dialog_width);
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(lp);
	}

	@Override
	public void show()
	{
		// The resize runs after super.show() on every call, not once at construction.
		super.show();
		doKeepDialog();
	}
}
