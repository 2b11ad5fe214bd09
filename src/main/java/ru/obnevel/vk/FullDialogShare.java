/*
 * A full-screen view that shows the active user's promo code and the texts about the coins it
 * gives, with a back button and a coin balance that opens the coin-purchase screen. Tapping the
 * promo panel formats the code into a message and sends it with an ACTION_SEND intent. updateData
 * fills the code and texts from the user's account record, and updateCoins fills the balance. Both
 * run at construction and run again on Data callbacks while the view is attached.
 */
package ru.obnevel.vk;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import ru.obnevel.vk.data.AppUser;
import ru.obnevel.vk.data.Data;

public class FullDialogShare extends FrameLayout implements Data.Listener{
    private TextView                            mTextTitle;
    private View                                mButtonBack;
    private TextView                            mTextCoins;
    private AnimatedFrameLayout                 mLayoutPromo;
    private TextView                            mText0;
    private TextView                            mTextPromo;
    private TextView                            mText1;
    private TextView                            mText2;
    private TextView                            mText3;
    private final Resources                     mResources;
    /**
     * Null when there is no active user; the share tap then does nothing.
     */
    private String                              mPromo;

    public FullDialogShare(Context context) {
        super(context);
        FlurryHelper.logShowPage("PromoCode");
        mResources = context.getResources();
        LayoutInflater.from(context).inflate(R.layout.full_dialog_share, this, true);

        int itemsTapedColor = mResources.getColor(R.color.app_black);
        int itemsCircleColor = mResources.getColor(R.color.app_black);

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
                FullDialogBuyCoins fullDialog = new FullDialogBuyCoins(MainActivity.getLastActivity());
                MainActivity.getLastActivity().pushView(fullDialog);
            }
        });

        mLayoutPromo = (AnimatedFrameLayout) findViewById(R.id.layoutPromo);
        // The pressed background and the circle both use app_black.
        mLayoutPromo.setBackgroundTapedColor(itemsTapedColor);
        mLayoutPromo.setCircleColor(itemsCircleColor);
        mLayoutPromo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sharing needs both a clipboard service and a promo code; if either is missing,
                // the tap has no effect.
                ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null && mPromo != null) {
                    // The code is placed into a fixed plain-text share sentence.
                    String str = String.format("Код %s дает бесплатных монет https://play.google.com/store/apps/details?id=ru.obnevel.vk", mPromo);
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, str);
                    // The intent is started directly, without a chooser. If no installed app
                    // accepts plain-text sends, startActivity throws ActivityNotFoundException and
                    // the log call below is not reached.
                    sendIntent.setType("text/plain");
                    getContext().startActivity(sendIntent);
                    FlurryHelper.logPromoCodeShared();
                }
            }
        });
        mText0 = (TextView) findViewById(R.id.text0);
        mText0.setTypeface(Font.getRegular());
        mTextPromo = (TextView) findViewById(R.id.textPromo);
        mTextPromo.setTypeface(Font.getBold());
        mText1 = (TextView) findViewById(R.id.text1);
        mText1.setTypeface(Font.getRegular());
        mText2 = (TextView) findViewById(R.id.text2);
        mText2.setTypeface(Font.getBold());
        mText3 = (TextView) findViewById(R.id.text3);
        mText3.setTypeface(Font.getRegular());

        updateData();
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
     * The promo coin count is formatted into two string resources. Only text3 is parsed as HTML,
     * so markup in share_text3 renders as styled text. For example, a count of 50 fills the
     * placeholder in both strings. With no active user, the code and both texts are cleared and
     * mPromo is set to null, which turns off sharing.
     */
    private void updateData() {
        AppUser user = Data.getInstance().getActiveUser();
        if (user != null) {
            mPromo = user.getRlUser().getPromo();
            mTextPromo.setText(mPromo);
            mText2.setText(mResources.getString(R.string.share_text2,user.getRlUser().getPromoCoins()));
            mText3.setText(Html.fromHtml(mResources.getString(R.string.share_text3,user.getRlUser().getPromoCoins())));
        } else {
            mPromo = null;
            mTextPromo.setText("");
            mText2.setText("");
            mText3.setText("");
        }
    }

    /**
     * Shows the active user's balance, or clears the label and makes it INVISIBLE when there is no
     * active user.
     */
    private void updateCoins() {
        AppUser user = Data.getInstance().getActiveUser();
        if (user != null) {
            mTextCoins.setText("" + user.getRlUser().getBalance());
            mTextCoins.setVisibility(VISIBLE);
        } else {
            mTextCoins.setText("");
            mTextCoins.setVisibility(INVISIBLE);
        }
    }
    @Override
    public void onChangedUsers() {

    }

    @Override
    public void onChangedCurrentUser() {
        // The balance and the promo texts become the new user's.
        updateCoins();
        updateData();
    }

    @Override
    public void onChangedPhotos(AppUser user) {

    }

    @Override
    public void onChangedFriends(AppUser user) {
        // Reloads the promo code and texts from the active user.
        updateData();
    }

    @Override
    public void onChangedGroups(AppUser user) {

    }

    @Override
    public void onChangedRlUser(AppUser user) {
        // A change to the account record can change the balance, the code and the promo coin
        // count, so both are refreshed.
        updateCoins();
        updateData();
    }

    @Override
    public void onChangedGuests(AppUser user) {

    }

    @Override
    public void onChangedLikers(AppUser user) {

    }

    @Override
    public void onChangedSettings() {

    }
}
