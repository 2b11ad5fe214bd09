/*
 * A full-screen view that shows a payment web page for a coin package in an embedded WebView, with
 * a back button and a coin balance that opens the coin-purchase screen. setItem builds the payment
 * address from the user's id and the item's count and loads it. MyWebViewClient reveals the page
 * once a load finishes and pops the view when navigation returns to the payment site's root. While
 * attached, the view listens to Data and refreshes the balance when the current user or the
 * account record changes.
 */
package ru.obnevel.vk;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import ru.obnevel.vk.data.AppUser;
import ru.obnevel.vk.data.Data;
import ru.obnevel.vk.data.ItemCoins;

public class FullDialogInterkassa extends FrameLayout implements Data.Listener{
    private TextView                            mTextTitle;
    private View                                mButtonBack;
    private TextView                            mTextCoins;
    private WebView                             mWebView;
    private ActivityIndicator                   mIndicator;
    private final Resources                     mResources;
    private ItemCoins.Item                      mItem;
    /**
     * Nothing in this class adds entries, so the reloads in shouldOverrideUrlLoading pass an empty
     * header map.
     */
    private Map<String, String>                 mHeaders   = new HashMap<>();
    /**
     * Read once, when the field is initialized before the constructor body runs, so setItem uses
     * the user who was active when the view was created, not when it is called.
     */
    private AppUser                             mUser = Data.getInstance().getActiveUser();
    public FullDialogInterkassa(Context context) {
        super(context);

        mResources = context.getResources();
        LayoutInflater.from(context).inflate(R.layout.full_dialog_interkassa, this, true);

        int itemsTapedColor = mResources.getColor(R.color.app_black);
        int itemsCircleColor = mResources.getColor(R.color.app_black);

        mIndicator = (ActivityIndicator) findViewById(R.id.activityIndicator);
        mIndicator.setVisibility(VISIBLE);
        mTextTitle = (TextView) findViewById(R.id.textTitle);
        mTextTitle.setTypeface(Font.getRegular());
        mButtonBack = findViewById(R.id.buttonBack);
        mButtonBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back removes this view from the activity's view stack.
                MainActivity.getLastActivity().popView();
            }
        });
        mTextCoins = (TextView) findViewById(R.id.textCoins);
        mTextCoins.setTypeface(Font.getRegular());
        mTextCoins.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the balance pushes the coin-purchase dialog on top of this one.
                FullDialogBuyCoins fullDialog = new FullDialogBuyCoins(MainActivity.getLastActivity());
                MainActivity.getLastActivity().pushView(fullDialog);
            }
        });
        mWebView = (WebView) findViewById(R.id.webView);
        mWebView.setWebViewClient(new MyWebViewClient());
        // The page stays hidden behind the spinner until onPageFinished swaps their visibility.
        mWebView.setVisibility(INVISIBLE);
        WebSettings webSettings = mWebView.getSettings();
        // JavaScript is on for every page this view loads, including pages reached by in-page
        // navigation.
        webSettings.setJavaScriptEnabled(true);

        mIndicator.setVisibility(VISIBLE);
        mWebView.setVisibility(INVISIBLE);
        updateData();
        updateCoins();
    }

    /**
     * A page loads only when both the item and the user are non-null; otherwise only mItem is
     * stored. For example, user id 42 and count 100 give a path ending in
     * /iuser_id/42/like_count/100, and the count becomes text by concatenation with "".
     */
    public void setItem(ItemCoins.Item item){
        mItem = item;
        if(mItem != null && mUser != null){
            String url = String.format("https://payments.example/payment/create_mobile/iuser_id/%s/like_count/%s",
                    mUser.getRlUser().getId(), "" + mItem.getCount());
            mWebView.loadUrl(url);
        }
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

    private void updateData() {

    }

    @Override
    public void onChangedUsers() {

    }

    @Override
    public void onChangedCurrentUser() {
        // A user switch changes which balance is shown.
        updateCoins();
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
        updateCoins();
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
    /**
     * Reads the active user on every call rather than using mUser, so the label follows user
     * switches. With no active user the label is cleared and made INVISIBLE, so it keeps its space
     * in the layout.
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

    private class MyWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // returning to the site root means the payment flow is over
            if (url.equals("https://payments.example/") || url.equals("http://payments.example/")) {
                // The pop is posted so that it runs after this callback returns, not inside the
                // WebView callback.
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.getLastActivity().popView();
                    }
                });
            }

            // Both http and https addresses match, so the site root matches this check as well and
            // also queues a reveal behind the pop. A load whose URL lacks "http", such as
            // about:blank, leaves the spinner showing.
            if (url.contains("http")) {
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        mIndicator.setVisibility(INVISIBLE);
                        mWebView.setVisibility(VISIBLE);
                    }
                });
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every in-page navigation is reloaded with mHeaders attached, and only that load runs.
            view.loadUrl(url, mHeaders);
            // Returning true stops the WebView's own load of the URL, so only the loadUrl call
            // above takes effect.
            return true;
        }
    }
}
