/*
 * Shows one guest as a grid cell: the constructor inflates the layout and builds an extra centered
 * label, setGuest fills the texts and queues the avatar on the shared ImageLoader, and
 * onReceiveImage puts the avatar in place when it arrives. When the cell is marked as the "other"
 * cell, each layout pass captures the inflated content and blurs it through Blurry, keeping the
 * result. dispatchDraw then paints that blur over the children and the label over the blur. The
 * label is never added as a child, so onMeasure, onLayout and dispatchDraw measure, place and draw
 * it by hand. Taps reach the Listener only in the "other" state.
 */
package ru.obnevel.vk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;

import jp.wasabeef.blurry.Blurry;

import ru.obnevel.vk.data.ImageLoader;
import ru.obnevel.vk.data.VkGuest;

public class GridItemGuest extends RelativeLayout implements ImageLoader.Completer {

    /**
     * Shared by every cell: day, month and year with 24-hour time, in the default locale.
     */
    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat mDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");

    private Listener mListener;
    private VkGuest mGuest;
    private View mRootView;
    /**
     * Blurred and tinted snapshot of the root view; while null, nothing is drawn over the
     * children.
     */
    private Drawable mBlurDrawable;
    /**
     * Set by setGuest; it turns on both the blur overlay and tap forwarding.
     */
    private boolean mOther;
    /**
     * Created in the constructor but never added to the view tree, so this class measures, places
     * and draws it itself.
     */
    private TextView mTextOther;
    // views
    private TextView mTextName;
    private TextView mTextTime;
    private ImageView mImagePhoto;
    private TextView mTextLikes;
    private TextView mTextLikesCount;
    private TextView mTextComments;
    private TextView mTextCommentsCount;
    private TextView mTextWall;
    private TextView mTextWallCount;
    private TextView mTextAnswers;
    private TextView mTextAnswersCount;

    public GridItemGuest(Context context) {
        this(context, null);
    }

    public GridItemGuest(Context context, AttributeSet attrs) {
        super(context, attrs);

        Resources res = context.getResources();

        LayoutInflater.from(context).inflate(R.layout.griditem_guest, this, true);

        mRootView = findViewById(R.id.root);

        mTextTime = (TextView)findViewById(R.id.textTime);
        mTextName = (TextView)findViewById(R.id.textName);
        mImagePhoto = (ImageView)findViewById(R.id.imagePhoto);
        mTextLikes = (TextView)findViewById(R.id.textLikes);
        mTextLikesCount = (TextView)findViewById(R.id.textLikesCount);
        mTextComments = (TextView)findViewById(R.id.textComments);
        mTextCommentsCount = (TextView)findViewById(R.id.textCommentsCount);
        mTextWall = (TextView)findViewById(R.id.textWall);
        mTextWallCount = (TextView)findViewById(R.id.textWallCount);
        mTextAnswers = (TextView)findViewById(R.id.textAnswers);
        mTextAnswersCount = (TextView)findViewById(R.id.textAnswersCount);

        mTextOther = new TextView(context);
        mTextOther.setText("Показать всех\nгостей...");
        mTextOther.setGravity(Gravity.CENTER);
        mTextOther.setTextColor(Color.WHITE);
        int padding = res.getDimensionPixelSize(R.dimen.guest_other_padding);
        mTextOther.setPadding(padding, padding, padding, padding);
        mTextOther.setBackgroundResource(R.drawable.bg_button);

        // Forwarding happens only in the "other" state; ordinary guest cells ignore taps.
        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mOther) {
                    mListener.onTap(GridItemGuest.this);
                }
            }
        });
    }

    public void setGuest(VkGuest guest, boolean other) {
        // Cancels the previous guest's avatar request, so a reused cell keeps no job for a face it
        // no longer shows.
        if (mGuest!=null) {
            ImageLoader.getInstance(getContext()).removeJob(mGuest.getImageUrl(), this);
        }
        mGuest = guest;
        mTextName.setText(mGuest.getFirstName() + " " + mGuest.getLastName());
        mTextLikesCount.setText("" + mGuest.getLikes());
        mTextCommentsCount.setText("" + mGuest.getComments());
        mTextWallCount.setText("" + mGuest.getWall());
        mTextAnswersCount.setText("" + mGuest.getAnswers());
        mTextTime.setText(mDateFormat.format(mGuest.getDate()));
        // Clears the old avatar at once; the new one appears through onReceiveImage once it is
        // loaded.
        mImagePhoto.setImageDrawable(null);
        // The second argument is "user" plus the guest id, the same form ListItemAccount builds
        // for its accounts.
        ImageLoader.getInstance(getContext()).addJob(mGuest.getImageUrl(), "user"+mGuest.getId(), this);

        // Read only by the click listener and by updateBlur, which runs from onLayout, so a change
        // here reaches the overlay at the next layout pass.
        mOther = other;
    }

    public VkGuest getGuest() {
        return mGuest;
    }

    @Override
    public void onReceiveImage(Drawable image, String url) {
        // A completion for an earlier guest's URL can still arrive after the cell was reused; the
        // URL check drops it.
        if (mGuest!=null && mGuest.getImageUrl().equals(url)) {
            mImagePhoto.setImageDrawable(image);
        }
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Centers the label in this view's own bounds. Example: a 300 px wide cell with a 225 px
        // label gives left = (300 - 225) / 2 = 37.
        int width = mTextOther.getMeasuredWidth();
        int height = mTextOther.getMeasuredHeight();
        int w = r-l;
        int h = b-t;
        int left = (w-width)/2;
        int top = (h-height)/2;
        mTextOther.layout(left, top, left+width, top+height);

        // Runs after the children are placed, so the capture sees their final positions.
        updateBlur();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        // The label is measured only when the width is fixed and the height is left open;
        // otherwise its measured size stays as it was, which is 0 if it was never measured.
        if (widthMode==MeasureSpec.EXACTLY && heightMode==MeasureSpec.UNSPECIFIED) {
            // Three quarters of the width, with the division done first: 400 gives 400/8*6 = 300,
            // and 405 also gives 300.
            int width = widthSize/8*6;
            mTextOther.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // Order matters: children first, then the blur covering the whole cell, then the label at
        // its laid-out position, so the label stays sharp on top.
        if (mBlurDrawable!=null) {
            mBlurDrawable.setBounds(0, 0, getWidth(), getHeight());
            mBlurDrawable.draw(canvas);

            canvas.save();
            canvas.translate(mTextOther.getLeft(), mTextOther.getTop());
            mTextOther.draw(canvas);
            canvas.restore();
        }
    }

    private void updateBlur() {
        if (mRootView!=null && mOther) {
            // Blurry hands the finished drawable to this listener; storing it and invalidating
            // makes dispatchDraw pick it up.
            Blurry.ImageComposer.ImageComposerListener listener = new Blurry.ImageComposer.ImageComposerListener() {
                @Override
                public void onImageReady(BitmapDrawable drawable) {
                    mBlurDrawable = drawable;
                    invalidate();
                }
            };
            // Blur radius 25 at sampling 1, tinted with black at alpha 66 of 255; the blurred
            // result reaches this view through the listener.
            Blurry.with(getContext()).radius(25).sampling(1).color(Color.argb(66, 0, 0, 0)).sync(listener).capture(mRootView).into(null);
        } else {
            // Leaving the "other" state drops any earlier blur, so a reused cell shows its
            // children plainly.
            mBlurDrawable = null;
            invalidate();
        }
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public interface Listener {
        void onTap(GridItemGuest item);
    }
}
