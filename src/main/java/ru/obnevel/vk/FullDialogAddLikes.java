/*
 * Shows a full-screen view for ordering likes on a photo, paid with coins whose balance shows in
 * the header. setPhoto picks the photo: it shows its counts and the active user's name, then loads
 * the image through ImageLoader with a spinner until onReceiveImage delivers it. The order
 * settings view reports to an inline listener that builds the photo link and places a Like order.
 * While the view is attached, Data callbacks keep the coin balance and the minimum like order
 * current.
 */
package ru.obnevel.vk;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import ru.obnevel.vk.data.ApiParams;
import ru.obnevel.vk.data.AppUser;
import ru.obnevel.vk.data.Data;
import ru.obnevel.vk.data.ImageLoader;
import ru.obnevel.vk.data.RlSettings;
import ru.obnevel.vk.data.VkPhoto;

public class FullDialogAddLikes extends FrameLayout implements ImageLoader.Completer, Data.Listener {
	private TextView mTextTitle;
	private View mButtonBack;
	private TextView mTextCoins;
	private ImageView mImagePhoto;
	private ActivityIndicator mActivityIndicator;
	private TextView mTextDate;
	private TextView mTextName;
	private TextView mTextLikes;
	private TextView mTextComments;
	private TextView mTextSlogan;
	private ViewOrderSettings3 mViewOrderSettings;
	
	private VkPhoto mPhoto;

	public FullDialogAddLikes(Context context) {
		super(context);

		FlurryHelper.logShowPage("AddLikes");

		LayoutInflater.from(context).inflate(R.layout.full_dialog_add_likes, this, true);

		mTextTitle = (TextView) findViewById(R.id.textTitle);
		mTextTitle.setTypeface(Font.getRegular());
		
		mButtonBack = findViewById(R.id.buttonBack);
		mButtonBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.getLastActivity().popView();				
			}
		});
		
		mTextCoins = (TextView) findViewById(R.id.textCoins);
		mTextCoins.setTypeface(Font.getRegular());
		mTextCoins.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FullDialogBuyCoins dialog = new FullDialogBuyCoins(MainActivity.getLastActivity());
				MainActivity.getLastActivity().pushView(dialog);
			}
		});
		
		mImagePhoto = (ImageView) findViewById(R.id.imagePhoto);
		mActivityIndicator = (ActivityIndicator) findViewById(R.id.activityIndicator);
		
		mTextDate = (TextView) findViewById(R.id.textDate);
		mTextDate.setTypeface(Font.getItalic());
		mTextDate.setVisibility(View.INVISIBLE);

		mTextName = (TextView) findViewById(R.id.textName);
		mTextName.setTypeface(Font.getItalic());

		mTextLikes = (TextView) findViewById(R.id.textLikes);
		mTextLikes.setTypeface(Font.getRegular());
		
		mTextComments = (TextView) findViewById(R.id.textComments);
		mTextComments.setTypeface(Font.getRegular());
		
		mTextSlogan = (TextView) findViewById(R.id.textAddLikesOneClick);
		mTextSlogan.setTypeface(Font.getBold());

		mViewOrderSettings = (ViewOrderSettings3) findViewById(R.id.viewOrderSettings);
		// Builds the photo link from the active user's id and the photo id. Nothing is ordered
		// before setPhoto has run or while there is no active user.
		mViewOrderSettings.setCreateOrderListener(new ViewOrderSettings3.CreateOrderListener() {
			@Override
			public void onCreateOrder(ApiParams.Country country, ApiParams.Rate rate, ApiParams.Gender gender, int count) {
				AppUser user = Data.getInstance().getActiveUser();
				if (user != null && mPhoto != null) {
					String url = "https://vk.com/id" + user.getVkUser().getId() + "?z=photo" + user.getVkUser().getId() + "_" + mPhoto.getId();
					MainActivity.getLastActivity().createOrder(user, ApiParams.SocialType.Vk, ApiParams.Type.Like, url, rate, country, count, gender, "vkandroidfree");				
				}
			}
		});	
		
		// Both read Data directly, so the view shows current values even before the first callback
		// arrives.
		updateMinOrder();
		updateCoins();
	}
	
	/**
	 * Listens to Data only while on screen, so a closed dialog is not kept alive by it.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		Data.getInstance().addListener(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		Data.getInstance().removeListener(this);
		super.onDetachedFromWindow();
	}

	@Override
	protected void finalize() throws Throwable {
		Data.getInstance().removeListener(this);
		super.finalize();
	}
	
	
	/**
	 * photo must be non-null. The pending image job of the previous photo is cancelled first, so
	 * that image cannot arrive for the new one. The counts show immediately, and the image stays
	 * hidden behind the spinner until it loads.
	 */
	public void setPhoto(VkPhoto photo) {
		
		if (mPhoto != null) {
			ImageLoader.getInstance(getContext()).removeJob(mPhoto.getImageUrl(), this);
		}
		
		mPhoto = photo;
		
		mTextLikes.setText(photo.getLikes() + "");
		mTextComments.setText(photo.getComments() + "");
		
		mActivityIndicator.setVisibility(View.VISIBLE);
		mImagePhoto.setVisibility(View.INVISIBLE);
		
		// The name shown is the active user's, matching the order link, which also uses the active
		// user's id.
		AppUser user = Data.getInstance().getActiveUser();
		if (user != null) {
			mTextName.setText(user.getVkUser().getFirstName() + " " + user.getVkUser().getLastName());
		}
		
		ImageLoader.getInstance(getContext()).addJob(photo.getImageUrl(), photo.getFilename(), this);
	}

	@Override
	public void onReceiveImage(Drawable image, String url) {
		if (mPhoto != null) {
			if (mPhoto.getImageUrl().equals(url)) {
				mActivityIndicator.setVisibility(View.INVISIBLE);
				mImagePhoto.setVisibility(View.VISIBLE);
				mImagePhoto.setImageDrawable(image);
			}
		}
	}

	@Override
	public void onChangedUsers() {
		// Nothing
	}

	@Override
	public void onChangedCurrentUser() {
		updateCoins();
	}

	@Override
	public void onChangedPhotos(AppUser user) {
		// Nothing
	}

	@Override
	public void onChangedFriends(AppUser user) {
		// Nothing
	}

	@Override
	public void onChangedGroups(AppUser user) {
		// Nothing
	}

	@Override
	public void onChangedRlUser(AppUser user) {
		updateCoins();
	}

	@Override
	public void onChangedGuests(AppUser user) {
	}
	
	@Override
	public void onChangedLikers(AppUser user) {
		// Nothing
	}
	
	/**
	 * INVISIBLE rather than GONE keeps the header layout unchanged while there is no active user.
	 */
	private void updateCoins() {
		AppUser user = Data.getInstance().getActiveUser();
		if (user != null) {
			mTextCoins.setText(user.getRlUser().getBalance() + "");
			mTextCoins.setVisibility(View.VISIBLE);
		} else {
			mTextCoins.setText("");
			mTextCoins.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void onChangedSettings() {
		updateMinOrder();
	}
	
	/**
	 * Uses the minimum for Like orders and changes nothing until settings have loaded.
	 */
	private void updateMinOrder() {
		RlSettings settings = Data.getInstance().getSettings();
		if (settings != null) {
			mViewOrderSettings.setMinOrder(settings.getMinOrderLike());
		}
	}

}
