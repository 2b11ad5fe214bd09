/*
 * Shows the VK mobile privacy settings page in a WebView, with a title, a back button and the coin
 * balance. Loading starts in the constructor behind an activity indicator. When an http page
 * finishes, the indicator hides, a script outlines the search-access privacy link, and the view
 * scrolls to the bottom. The balance follows Data changes only while the view is attached.
 */
package ru.obnevel.vk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import ru.obnevel.vk.data.AppUser;
import ru.obnevel.vk.data.Data;

public class FullDialogVkSettings extends FrameLayout implements Data.Listener {
    private final Resources mResources;
    private ActivityIndicator mIndicator;
    private TextView mTextTitle;
    private View mButtonBack;
    private TextView mTextCoins;
    private WebView mWebView;
    /**
     * Passed only with links that are followed inside the WebView; the first load in the
     * constructor is sent without it. The map starts empty and nothing in this class fills it.
     */
    private Map<String, String> mHeaders = new HashMap<>();
    private AppUser mUser = Data.getInstance().getActiveUser();

    public FullDialogVkSettings(Context context) {
        super(context);

        mResources = context.getResources();
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.full_dialog_vk_settings, this, true);

        mIndicator = (ActivityIndicator) findViewById(R.id.activityIndicator);
        mIndicator.setVisibility(VISIBLE);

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

        mWebView = (WebView) findViewById(R.id.webView);
        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.setVisibility(INVISIBLE);
        // JavaScript is enabled right after the load starts. That is enough, because the script is
        // injected only from onPageFinished, after the constructor has returned.
        mWebView.loadUrl("https://m.vk.com/settings?act=privacy");
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // The indicator covers the WebView until the first http page finishes.
        mIndicator.setVisibility(VISIBLE);
        mWebView.setVisibility(INVISIBLE);

        updateData();
        // Shows the balance once at construction, because Data callbacks begin only after attach.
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
        // Also removes the registration when the view is collected, in addition to the removal on
        // detach.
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
        updateCoins();
    }

    @Override
    public void onChangedPhotos(AppUser user) {

    }

    @Override
    public void onChangedFriends(AppUser user) {
        updateData();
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

    private void updateCoins() {
        AppUser user = Data.getInstance().getActiveUser();
        if (user != null) {
            // With no active user the field is emptied and hidden, and INVISIBLE keeps its layout
            // space.
            mTextCoins.setText("" + user.getRlUser().getBalance());
            mTextCoins.setVisibility(VISIBLE);
        }
        else {
            mTextCoins.setText("");
            mTextCoins.setVisibility(INVISIBLE);
        }
    }

    /**
     * Keeps links inside this WebView and reveals and marks the page whenever an http load
     * finishes.
     */
    private class MyWebViewClient extends WebViewClient {

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        }

        @SuppressLint("NewApi")
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            WebResourceResponse returnResponse = super.shouldInterceptRequest(view, request);
            Map<String, String> h = request.getRequestHeaders();
            h.keySet();
            return returnResponse;
        }

        public void onPageFinished(WebView view, String url) {
            // Only URLs that contain "http" reveal the page. The work is posted, so it runs on the
            // UI thread after this callback returns.
            if (url.contains("http")) {
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Every http page finish repeats the reveal, the outline and the scroll,
                        // including pages the user opens from links.
                        mIndicator.setVisibility(INVISIBLE);
                        mWebView.setVisibility(VISIBLE);
                        // outline the "search access" privacy link and scroll down to it
                        mWebView.loadUrl("javascript:(function(){ var allElements = document.getElementsByTagName(\"a\"); for(var i=0; i < allElements.length; i++){ if(allElements[i].href.indexOf(\"/settings?act=privacy&privacy_edit=search_access\") > -1) {allElements[i].setAttribute(\"style\",\"border: 5px solid orange\");break;}}})();");
                        // The script runs on its own and this line does not wait for it. The page
                        // scrolls to its full content height, given in CSS pixels and scaled to
                        // screen pixels, whether or not a link was marked.
                        mWebView.scrollTo(0, (int) (mWebView.getContentHeight() * getResources().getDisplayMetrics().density));
                    }
                });
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Links open inside this WebView with mHeaders, and only that load runs.
            view.loadUrl(url, mHeaders);
            return true;
        }
    }
}
