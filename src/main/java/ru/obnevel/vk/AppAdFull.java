/*
 * Full-area view that shows the big image of the ad from the current settings and, when tapped,
 * opens the ad's URL and closes itself by popping the top view of the last MainActivity. The ad is
 * picked up at construction, on each attach and whenever the shared Data reports changed settings;
 * the view is a Data listener only while attached. The image comes from the shared ImageLoader,
 * which hands it back through onReceiveImage.
 */
package ru.obnevel.vk;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import ru.obnevel.vk.data.AppUser;
import ru.obnevel.vk.data.Data;
import ru.obnevel.vk.data.ImageLoader;
import ru.obnevel.vk.data.RlAd;
import ru.obnevel.vk.data.RlSettings;

public class AppAdFull extends FrameLayout implements Data.Listener, ImageLoader.Completer {

    private ImageView mImageView;

    private RlAd mAd;

    public AppAdFull(Context context) {
        this(context, null);
    }

    public AppAdFull(Context context, AttributeSet attrs) {
        super(context, attrs);

        mImageView = new ImageView(context);
        mImageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mAd != null) {
                    FlurryHelper.logFullscreenBanner();

                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mAd.getUrl()));
                    getContext().startActivity(browserIntent);

                    // After the URL is opened, the top view of the last MainActivity is popped,
                    // closing this ad.
                    MainActivity.getLastActivity().popView();
                }
            }
        });
        addView(mImageView);

        updateAd();
    }

    private void updateAd() {
        RlSettings settings = Data.getInstance().getSettings();
        if (settings != null) {
            setAd(settings.getAd());
        }
    }

    private void setAd(RlAd ad) {
        // Only a different ad id starts a new load; the job for the old big image is withdrawn
        // before the new one is queued.
        if ((mAd == null) || !mAd.getId().equals(ad.getId())) {
            if (mAd != null) {
                ImageLoader.getInstance(getContext()).removeJob(mAd.getImageBig(), this);
            }
            mAd = ad;
            // The job is keyed by getIdBig, while the change check above compares getId.
            ImageLoader.getInstance(getContext()).addJob(mAd.getImageBig(), mAd.getIdBig(), this);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        Data.getInstance().addListener(this);

        // Settings are read again on attach, since changes made while detached produced no
        // callback here.
        updateAd();
    }

    @Override
    protected void onDetachedFromWindow() {
        Data.getInstance().removeListener(this);

        super.onDetachedFromWindow();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    @Override
    public void onReceiveImage(Drawable drawable, String name) {
        // The name argument is not checked; the view takes whichever image is delivered.
        mImageView.setImageDrawable(drawable);
    }

    @Override
    public void onChangedUsers() {
    }

    @Override
    public void onChangedCurrentUser() {
    }

    @Override
    public void onChangedPhotos(AppUser user) {
    }

    @Override
    public void onChangedFriends(AppUser user) {
    }

    @Override
    public void onChangedGroups(AppUser user) {
    }

    @Override
    public void onChangedRlUser(AppUser user) {
    }

    @Override
    public void onChangedGuests(AppUser user) {
    }

    @Override
    public void onChangedLikers(AppUser user) {
    }

    /**
     * The only Data callback that acts; the others are empty.
     */
    @Override
    public void onChangedSettings() {
        updateAd();
    }

}
