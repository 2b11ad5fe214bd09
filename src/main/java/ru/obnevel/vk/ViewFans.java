/*
 * Scrolling panel showing up to six liker slots, each with a name, a like count and a round avatar
 * loaded asynchronously. setLikers cancels the image jobs of the previous likers, stores the new
 * ones, then fills each slot or hides it; onReceiveImage matches each delivered URL against the
 * stored likers and sets the image in every slot whose URL matches. Slot 1 puts first and last
 * names on separate lines and also drives the title block and first layout; slot 4 drives the
 * second layout. Slots 1 to 3 have a logo image, while 4 to 6 do not.
 */
package ru.obnevel.vk;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import ru.obnevel.vk.data.ImageLoader;
import ru.obnevel.vk.data.VkLiker;
import ru.obnevel.vk.views.RoundedImageView;

public class ViewFans extends ScrollView implements ImageLoader.Completer
{
	/**
	 * Slots 1 to 3 each have a logo view; slots 4 to 6 have only title, count and photo.
	 */
	private TextView mTextTitle1 = null;
	private TextView mTextCount1 = null;
	private ImageView mImageLogo1 = null;
	private RoundedImageView mImagePhoto1 = null;

	private TextView mTextTitle2 = null;
	private TextView mTextCount2 = null;
	private ImageView mImageLogo2 = null;
	private RoundedImageView mImagePhoto2 = null;

	private TextView mTextTitle3 = null;
	private TextView mTextCount3 = null;
	private ImageView mImageLogo3 = null;
	private RoundedImageView mImagePhoto3 = null;

	private TextView mTextTitle4 = null;
	private TextView mTextCount4 = null;
	private RoundedImageView mImagePhoto4 = null;

	private TextView mTextTitle5 = null;
	private TextView mTextCount5 = null;
	private RoundedImageView mImagePhoto5 = null;

	private TextView mTextTitle6 = null;
	private TextView mTextCount6 = null;
	private RoundedImageView mImagePhoto6 = null;

	/**
	 * Visibility of these containers is driven only by slot 1 (title and first layout) and slot 4
	 * (second layout), whatever the other slots hold.
	 */
	private View mViewTitle1 = null; 
	private View mViewLayout1 = null; 
	private View mViewLayout2 = null; 

	/**
	 * Current likers; kept so onReceiveImage can map a URL to its slot and the next setLikers can
	 * cancel their jobs.
	 */
	private VkLiker mLiker1 = null;
	private VkLiker mLiker2 = null;
	private VkLiker mLiker3 = null;
	private VkLiker mLiker4 = null;
	private VkLiker mLiker5 = null;
	private VkLiker mLiker6 = null;

	public ViewFans(Context context)
	{
		this(context, null);
	}
	
	public ViewFans(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// With attachToRoot true the inflated content becomes a child of this ScrollView, which
		// accepts only one direct child, so the layout must have a single root.
		LayoutInflater.from(context).inflate(R.layout.view_fans, this, true);
		mViewTitle1 = findViewById(R.id.layoutTitle1);
		mViewLayout1 = findViewById(R.id.layoutLine1);
		mViewLayout2 = findViewById(R.id.layoutLine2);
		
		mImagePhoto1 = (RoundedImageView)findViewById(R.id.roundedImage1);
		mTextTitle1 = (TextView)findViewById(R.id.textTitle1);
		// All six titles and counts use the regular typeface from Font.
		mTextTitle1.setTypeface(Font.getRegular());
		mTextCount1 = (TextView)findViewById(R.id.textCount1);
		mTextCount1.setTypeface(Font.getRegular());
		mImageLogo1 = (ImageView)findViewById(R.id.imageLogo1);

		mImagePhoto2 = (RoundedImageView)findViewById(R.id.roundedImage2);
		mTextTitle2 = (TextView)findViewById(R.id.textTitle2);
		mTextTitle2.setTypeface(Font.getRegular());
		mTextCount2 = (TextView)findViewById(R.id.textCount2);
		mTextCount2.setTypeface(Font.getRegular());
		mImageLogo2 = (ImageView)findViewById(R.id.imageLogo2);

		mImagePhoto3 = (RoundedImageView)findViewById(R.id.roundedImage3);
		mTextTitle3 = (TextView)findViewById(R.id.textTitle3);
		mTextTitle3.setTypeface(Font.getRegular());
		mTextCount3 = (TextView)findViewById(R.id.textCount3);
		mTextCount3.setTypeface(Font.getRegular());
		mImageLogo3 = (ImageView)findViewById(R.id.imageLogo3);

		mImagePhoto4 = (RoundedImageView)findViewById(R.id.roundedImage4);
		mTextTitle4 = (TextView)findViewById(R.id.textTitle4);
		mTextTitle4.setTypeface(Font.getRegular());
		mTextCount4 = (TextView)findViewById(R.id.textCount4);
		mTextCount4.setTypeface(Font.getRegular());

		mImagePhoto5 = (RoundedImageView)findViewById(R.id.roundedImage5);
		mTextTitle5 = (TextView)findViewById(R.id.textTitle5);
		mTextTitle5.setTypeface(Font.getRegular());
		mTextCount5 = (TextView)findViewById(R.id.textCount5);
		mTextCount5.setTypeface(Font.getRegular());

		mImagePhoto6 = (RoundedImageView)findViewById(R.id.roundedImage6);
		mTextTitle6 = (TextView)findViewById(R.id.textTitle6);
		mTextTitle6.setTypeface(Font.getRegular());
		mTextCount6 = (TextView)findViewById(R.id.textCount6);
		mTextCount6.setTypeface(Font.getRegular());
	}
	
    /**
     * Any argument may be null to leave its slot empty; slots are filled independently, so a null
     * in slot 2 does not affect slot 3.
     */
    public void setLikers(VkLiker liker1, VkLiker liker2, VkLiker liker3, VkLiker liker4, VkLiker liker5, VkLiker liker6)
    {
		// Cancels this view's pending jobs for the old image URLs before the fields are
		// overwritten, since after that the old URLs are no longer known here.
		if (mLiker1 != null)
			ImageLoader.getInstance(getContext()).removeJob(mLiker1.getImageUrl(), this);
		
		if (mLiker2 != null)
			ImageLoader.getInstance(getContext()).removeJob(mLiker2.getImageUrl(), this);
		
		if (mLiker3 != null)
			ImageLoader.getInstance(getContext()).removeJob(mLiker3.getImageUrl(), this);
		
		if (mLiker4 != null)
			ImageLoader.getInstance(getContext()).removeJob(mLiker4.getImageUrl(), this);
		
		if (mLiker5 != null)
			ImageLoader.getInstance(getContext()).removeJob(mLiker5.getImageUrl(), this);
		
		if (mLiker6 != null)
			ImageLoader.getInstance(getContext()).removeJob(mLiker6.getImageUrl(), this);
		
		mLiker1 = liker1;
		mLiker2 = liker2;
		mLiker3 = liker3;
		mLiker4 = liker4;
		mLiker5 = liker5;
		mLiker6 = liker6;

		if (mLiker1 != null)
		{
			// Only slot 1 splits the name with a newline, e.g. "First\nLast"; the other slots join
			// with a space.
			mTextTitle1.setText(mLiker1.getFirstName() + "\n" + mLiker1.getLastName());
			// Concatenating with "" passes a String, so setText does not treat the count as a
			// resource id; 42 becomes "42".
			mTextCount1.setText("" + mLiker1.getLikes());
			// Clears the previous avatar so the old picture is not shown while the new one loads.
			mImagePhoto1.setImageDrawable(null);

			// The second argument is built from the liker id, e.g. id 15 gives "user15".
			ImageLoader.getInstance(getContext()).addJob(mLiker1.getImageUrl(), "user" + mLiker1.getId(), this);

			mTextTitle1.setVisibility(View.VISIBLE);
			mTextCount1.setVisibility(View.VISIBLE);
			mImagePhoto1.setVisibility(View.VISIBLE);
			mImageLogo1.setVisibility(View.VISIBLE);
			mViewTitle1.setVisibility(View.VISIBLE);
			mViewLayout1.setVisibility(View.VISIBLE);
		}
		else
		{
			// INVISIBLE rather than GONE keeps the slot's space, so the other slots stay where
			// they are.
			mTextTitle1.setVisibility(View.INVISIBLE);
			mTextCount1.setVisibility(View.INVISIBLE);
			mImagePhoto1.setVisibility(View.INVISIBLE);
			mImageLogo1.setVisibility(View.INVISIBLE);
			mViewTitle1.setVisibility(View.INVISIBLE);
			mViewLayout1.setVisibility(View.INVISIBLE);
		}

		if (mLiker2 != null)
		{
			mTextTitle2.setText(mLiker2.getFirstName() + " " + mLiker2.getLastName());
			mTextCount2.setText("" + mLiker2.getLikes());
			mImagePhoto2.setImageDrawable(null);

			ImageLoader.getInstance(getContext()).addJob(mLiker2.getImageUrl(), "user" + mLiker2.getId(), this);

			mTextTitle2.setVisibility(View.VISIBLE);
			mTextCount2.setVisibility(View.VISIBLE);
			mImagePhoto2.setVisibility(View.VISIBLE);
			mImageLogo2.setVisibility(View.VISIBLE);
		}
		else
		{
			mTextTitle2.setVisibility(View.INVISIBLE);
			mTextCount2.setVisibility(View.INVISIBLE);
			mImagePhoto2.setVisibility(View.INVISIBLE);
			mImageLogo2.setVisibility(View.INVISIBLE);
		}

		if (mLiker3 != null)
		{
			mTextTitle3.setText(mLiker3.getFirstName() + " " + mLiker3.getLastName());
			mTextCount3.setText("" + mLiker3.getLikes());
			mImagePhoto3.setImageDrawable(null);

			ImageLoader.getInstance(getContext()).addJob(mLiker3.getImageUrl(), "user" + mLiker3.getId(), this);

			mTextTitle3.setVisibility(View.VISIBLE);
			mTextCount3.setVisibility(View.VISIBLE);
			mImagePhoto3.setVisibility(View.VISIBLE);
			mImageLogo3.setVisibility(View.VISIBLE);
		}
		else
		{
			mTextTitle3.setVisibility(View.INVISIBLE);
			mTextCount3.setVisibility(View.INVISIBLE);
			mImagePhoto3.setVisibility(View.INVISIBLE);
			mImageLogo3.setVisibility(View.INVISIBLE);
		}

		if (mLiker4 != null)
		{
			mTextTitle4.setText(mLiker4.getFirstName() + " " + mLiker4.getLastName());
			mTextCount4.setText("" + mLiker4.getLikes());
			mImagePhoto4.setImageDrawable(null);

			ImageLoader.getInstance(getContext()).addJob(mLiker4.getImageUrl(), "user" + mLiker4.getId(), this);

			mTextTitle4.setVisibility(View.VISIBLE);
			mTextCount4.setVisibility(View.VISIBLE);
			mImagePhoto4.setVisibility(View.VISIBLE);
			// Slot 4 also shows or hides the second layout container.
			mViewLayout2.setVisibility(View.VISIBLE);
		}
		else
		{
			mTextTitle4.setVisibility(View.INVISIBLE);
			mTextCount4.setVisibility(View.INVISIBLE);
			mImagePhoto4.setVisibility(View.INVISIBLE);
			mViewLayout2.setVisibility(View.INVISIBLE);
		}

		if (mLiker5 != null)
		{
			mTextTitle5.setText(mLiker5.getFirstName() + " " + mLiker5.getLastName());
			mTextCount5.setText("" + mLiker5.getLikes());
			mImagePhoto5.setImageDrawable(null);

			ImageLoader.getInstance(getContext()).addJob(mLiker5.getImageUrl(), "user" + mLiker5.getId(), this);

			mTextTitle5.setVisibility(View.VISIBLE);
			mTextCount5.setVisibility(View.VISIBLE);
			mImagePhoto5.setVisibility(View.VISIBLE);
		}
		else
		{
			mTextTitle5.setVisibility(View.INVISIBLE);
			mTextCount5.setVisibility(View.INVISIBLE);
			mImagePhoto5.setVisibility(View.INVISIBLE);
		}

		if (mLiker6 != null)
		{
			mTextTitle6.setText(mLiker6.getFirstName() + " " + mLiker6.getLastName());
			mTextCount6.setText("" + mLiker6.getLikes());
			mImagePhoto6.setImageDrawable(null);

			ImageLoader.getInstance(getContext()).addJob(mLiker6.getImageUrl(), "user" + mLiker6.getId(), this);

			mTextTitle6.setVisibility(View.VISIBLE);
			mTextCount6.setVisibility(View.VISIBLE);
			mImagePhoto6.setVisibility(View.VISIBLE);
		}
		else
		{
			mTextTitle6.setVisibility(View.INVISIBLE);
			mTextCount6.setVisibility(View.INVISIBLE);
			mImagePhoto6.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Every slot is checked rather than stopping at the first match, so two likers with the same
	 * URL both get the image; a URL that matches no current liker, such as one for a liker already
	 * replaced by setLikers, is ignored.
	 */
	@Override
	public void onReceiveImage(Drawable image, String url)
	{
		if (mLiker1 != null && mLiker1.getImageUrl().equals(url))
			mImagePhoto1.setImageDrawable(image);

		if (mLiker2 != null && mLiker2.getImageUrl().equals(url))
			mImagePhoto2.setImageDrawable(image);

		if (mLiker3 != null && mLiker3.getImageUrl().equals(url))
			mImagePhoto3.setImageDrawable(image);

		if (mLiker4 != null && mLiker4.getImageUrl().equals(url))
			mImagePhoto4.setImageDrawable(image);

		if (mLiker5 != null && mLiker5.getImageUrl().equals(url))
			mImagePhoto5.setImageDrawable(image);

		if (mLiker6 != null && mLiker6.getImageUrl().equals(url))
			mImagePhoto6.setImageDrawable(image);
	}
}
