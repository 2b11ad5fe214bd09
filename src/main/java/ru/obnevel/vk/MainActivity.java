package ru.obnevel.vk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ru.obnevel.vk.billing.IabException;
import ru.obnevel.vk.billing.IabHelper;
import ru.obnevel.vk.billing.IabResult;
import ru.obnevel.vk.billing.Inventory;
import ru.obnevel.vk.billing.Purchase;
import ru.obnevel.vk.data.ApiDataExchange;
import ru.obnevel.vk.data.ApiParams;
import ru.obnevel.vk.data.ApiRequest;
import ru.obnevel.vk.data.AppUser;
import ru.obnevel.vk.data.Data;
import ru.obnevel.vk.data.ItemCoins;
import ru.obnevel.vk.data.RlOrder;
import ru.obnevel.vk.data.RlSettings;
import ru.obnevel.vk.data.RlUser;
import ru.obnevel.vk.data.VkDataExchange;
import ru.obnevel.vk.data.VkGroup;
import ru.obnevel.vk.data.VkPhoto;
import ru.obnevel.vk.data.VkUser;

/**
 * The only activity: six pages under a tab bar, a stack of full-screen views pushed over them,
 * VK sign-in, and the data, coin and billing calls the pages make through getLastActivity().
 */
public class MainActivity extends Activity implements Data.Listener {

    /** Pages that reload their data from the network on request. */
    public interface Refreshable {
        public void refreshData();
    }

    /** Called on the UI thread when an update ends, whether it succeeded or not. */
    public interface OnUpdateListener {
        public void onCompleted();
    }

    /** ok is true when the active user's balance covers the price. */
    public interface OnCheckListener {
        public void onCompleted(boolean ok);
    }

    /**
     * ok is true only when the server spent the coins for an extra account; a request error also
     * gives false.
     */
    public interface OnPayAddAccountListener {
        public void onCompleted(boolean ok);
    }

    /** The intent extra set by a push message to open My Orders. */
    private static final String EXTRA_OPEN_ORDERS = "openOrders";

    /** Request code of the billing purchase flow. */
    private static final int RC_PURCHASE = 10001;

    /** The GCM sender id (project number) the push token is requested for. */
    private static final String GCM_SENDER_ID = "GCM_SENDER_ID";

    /** The same key that ApiDataExchange.asyncValidatePurchaseAndAddBalance sends. */
    private static final String BASE64_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAvgK1pGkag1xdB8C8nx9iMrOFRwFfKv3luieQfMEhKCCvGB9rzzADPVjKTYG+TiujoSJmrPOQ3NZ1kP2xsQrFylPn6HGPkBWi4YGivXCDt//rNXFrKJVKnqpcXli/bPl9lBgoxOGhobTy+z2UlrZUYlxSIHJuMlk59JiPublkXSyZ4anUkxhAXCJiFP8/ChoL3rZj+no/ZG01A19TBypz8Z+JSSnSfQdgw476UCVjOmBQOkpuXpNKx0o3hmWiNm1BeCv3BMZWmuJ6qeFFGV/e0ZAJ6wZ8A0v8PuFk3Vwnao0gZwAc5MOhHxq2Kd3sQBCPSTPhmr0S2VEDcxLMHUtU6QIDAQAB";

    private static MainActivity sLastActivity;

    private GtTabWidget mTabWidget;
    private FrameLayout mLayoutPages;
    /**
     * Page i here is tab i of mTabWidget.
     */
    private List<View> mPages = new ArrayList<View>();
    /**
     * The pushed views; the last child is the top of the stack.
     */
    private FrameLayout mLayoutViews;
    private PageGuests mPageGuests;
    private PageRating mPageRating;
    private PagePromotion mPagePromotion;

    /**
     * Non-null only while the progress dialog is shown.
     */
    private DialogProgress mDialogProgress;
    private IabHelper mIabHelper;
    /** Set while a sign-in runs, so that a second request does not start another one. */
    private boolean mIsLoginProcess;

    /**
     * The activity created last, or null before the first one and after it was destroyed.
     */
    public static MainActivity getLastActivity() {
        return sLastActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set first: pages and list rows are built with the last activity as their context.
        sLastActivity = this;
        // Fonts before any view, since the views read them in their constructors.
        Font.init(this);

        setContentView(R.layout.activity_main);

        mLayoutViews = (FrameLayout) findViewById(R.id.layoutViews);

        mLayoutPages = (FrameLayout) findViewById(R.id.layoutPages);
        mTabWidget = (GtTabWidget) findViewById(R.id.tabWidget);
        mTabWidget.setStripEnabled(false);
        mTabWidget.setIsTopIndicator(false);
        // 3 dp in pixels: on a screen with density 2.0 the indicator is 6 px high.
        mTabWidget.setIndicatorHeight(3 * getResources().getDisplayMetrics().density);
        mTabWidget.setIndicatorColor(getResources().getColor(R.color.app_green));
        mTabWidget.setDeviderColor(getResources().getColor(R.color.app_gray));

        // The pages have only code constructors, so they are added here.
        mPageGuests = new PageGuests(this);
        mPageRating = new PageRating(this);
        mPagePromotion = new PagePromotion(this);
        addPage("Guests", R.string.main_tab_guests, mPageGuests);
        addPage("Fans", R.string.main_tab_fans, new PageFans(this));
        addPage("Rating", R.string.main_tab_rating, mPageRating);
        addPage("Promotion", R.string.main_tab_promotion, mPagePromotion);
        addPage("Wins", R.string.main_tab_wins, new PageWins(this));
        addPage("Menu", R.string.main_tab_menu, new PageMenu(this));
        // The first page, Guests, is shown at start; the others are hidden.
        selectPage(0);

        Data.getInstance().addListener(this);

        // The shared billing helper must exist before UpdateService's thread reads it.
        mIabHelper = new IabHelper(this, BASE64_PUBLIC_KEY);
        startService(new Intent(this, UpdateService.class));
        // Registration runs in the background; the token reaches Data later.
        registerGcm(this);

        loadSettings();

        // With stored accounts there is no new sign-in; the server user is re-read and the pages
        // load at once.
        if (Data.getInstance().getUsers().isEmpty()) {
            vkLogin();
        }
        else {
            rlStartUpdateUser();
            refreshPages();
        }

        // A push message that starts the activity carries the flag in its launch intent.
        openOrders(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this intent rather than the one the activity was
        // started with.
        setIntent(intent);
        openOrders(intent);
    }

    @Override
    protected void onDestroy() {
        Data.getInstance().removeListener(this);
        // A newer activity may already have set itself; only this activity's own reference is
        // cleared.
        if (sLastActivity == this) {
            sLastActivity = null;
        }
        super.onDestroy();
    }

    /**
     * Back closes the top pushed view; with none, the activity handles it as usual.
     */
    @Override
    public void onBackPressed() {
        if (mLayoutViews.getChildCount() > 0) {
            popView();
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * The tab bar is used without a TabHost: each tab shows its page itself, and every page stays
     * attached (hidden when not selected), so all of them load at start.
     */
    private void addPage(final String name, int title, View page) {
        // Taken before the add, so it is the page's place in mPages and the tab's place in the
        // bar, both filled in the same order.
        final int index = mPages.size();
        mPages.add(page);
        mLayoutPages.addView(page);

        TextView indicator = new TextView(this);
        indicator.setText(title);
        indicator.setTypeface(Font.getRegular());
        indicator.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        indicator.setTextColor(getResources().getColor(R.color.app_black));
        indicator.setGravity(Gravity.CENTER);
        mTabWidget.addView(indicator);
        // Set after addView, which gives the tab a click listener that needs a TabHost.
        indicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectPage(index);
                FlurryHelper.logShowPage(name);
            }
        });
    }

    private void selectPage(int index) {
        for (int i = 0; i < mPages.size(); i++) {
            // Hidden pages are set GONE, not removed, so each keeps its views and loaded data.
            mPages.get(i).setVisibility(i == index ? View.VISIBLE : View.GONE);
        }
        // Only moves the tab indicator; the pages were switched above.
        mTabWidget.setCurrentTab(index);
    }

    /**
     * Only the pages that load from the network; PageFans follows the photos on its own.
     */
    private void refreshPages() {
        mPageGuests.refreshData();
        mPageRating.refreshData();
        mPagePromotion.refreshData();
    }

    private void openOrders(Intent intent) {
        // A missing extra counts as false.
        if (intent != null && intent.getBooleanExtra(EXTRA_OPEN_ORDERS, false)) {
            pushView(new FullDialogMyOrders(this));
        }
    }

    /**
     * The full-screen ad is shown once the settings it reads have arrived.
     */
    private void loadSettings() {
        ApiDataExchange.asyncGetSettings(new ApiDataExchange.Completer<RlSettings>() {
            @Override
            public void onResult(RlSettings result) {
                Data.getInstance().setSettings(result);
                pushView(new AppAdFull(MainActivity.this));
            }

            @Override
            public void onError(ApiRequest.Error error) {
                // Nothing is retried, so without settings no full-screen ad is pushed in this run.
                FlurryHelper.logGetDataError("settings");
            }
        });
    }

    // Стек полноэкранных видов.

    /**
     * Adds the view on top of the others. A view that was popped before may be pushed again.
     */
    public void pushView(View view) {
        // A view still on the stack must not be pushed again: addView throws for a child that
        // already has a parent.
        mLayoutViews.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));
        // A clickable frame takes the taps the top view leaves, so they don't reach the pages.
        mLayoutViews.setClickable(true);
    }

    /**
     * Removes the top view, which detaches it. Does nothing when no view is pushed.
     */
    public void popView() {
        int count = mLayoutViews.getChildCount();
        if (count > 0) {
            mLayoutViews.removeViewAt(count - 1);
        }
        // Recomputed rather than cleared: the frame keeps catching taps while any view is left,
        // and lets them through to the pages once the stack is empty.
        mLayoutViews.setClickable(mLayoutViews.getChildCount() > 0);
    }

    /**
     * Puts the view in place of the top one, with no extra stack level.
     */
    public void replaceView(View view) {
        // With an empty stack popView does nothing, and this is a plain push.
        popView();
        pushView(view);
    }

    /**
     * The progress dialog blocks input to the activity until endLongtimeProcess. A dialog shown
     * later lies above it and still gets input.
     */
    public void beginLongtimeProcess() {
        // The calls do not nest: a second begin while the dialog is up does nothing, and the first
        // end closes it.
        if (mDialogProgress == null) {
            mDialogProgress = new DialogProgress(this);
            mDialogProgress.show();
        }
    }

    public void endLongtimeProcess() {
        // Does nothing when no dialog is shown, so end may be called on every path.
        if (mDialogProgress != null) {
            mDialogProgress.dismiss();
            mDialogProgress = null;
        }
    }

    /**
     * A single button in the second slot, so the dialog only informs.
     */
    private void showMessage(int message) {
        DialogTwoButtons dialog = new DialogTwoButtons(this);
        dialog.setMessage(message);
        dialog.setMessageGravity(Gravity.CENTER_HORIZONTAL);
        dialog.setButtons(null, R.string.dialog_button_ok);
        dialog.show();
    }

    // Вход во ВКонтакте.

    /**
     * Signs in to VK, finds the server user (or creates one for a VK user the server does not
     * know), stores the account and makes it active.
     */
    public void vkLogin() {
        // Cleared only by addAccount and loginFailed, so every path of a started sign-in must end
        // in one of them.
        if (mIsLoginProcess) {
            return;
        }
        mIsLoginProcess = true;
        VKSdk.login(new VKSdk.LoginListener() {
            @Override
            public void onLogin(final VKAccessToken token, final String cookie) {
                // VkDataExchange.getUser reads the current token, so the new one is made current.
                token.save();
                VkDataExchange.getUser(new VkDataExchange.GetUserListener() {
                    @Override
                    public void onSuccesed(final VkUser vkUser) {
                        ApiDataExchange.asyncGetUser(vkUser, new ApiDataExchange.Completer<RlUser>() {
                            @Override
                            public void onResult(RlUser result) {
                                addAccount(token, cookie, vkUser, result, false);
                            }

                            // Every error of asyncGetUser, whatever its cause, is taken as an
                            // unknown user and leads to creating one.
                            @Override
                            public void onError(ApiRequest.Error error) {
                                // Not known to the server: a new user.
                                ApiDataExchange.asyncCreateUser(vkUser, Data.getInstance().getDeviceId(), new ApiDataExchange.Completer<RlUser>() {
                                    @Override
                                    public void onResult(RlUser result) {
                                        addAccount(token, cookie, vkUser, result, true);
                                    }

                                    @Override
                                    public void onError(ApiRequest.Error error) {
                                        loginFailed();
                                    }
                                });
                            }
                        });
                    }

                    @Override
                    public void onError() {
                        loginFailed();
                    }
                });
            }

            @Override
            public void onError(VKError error) {
                loginFailed();
            }
        });
    }

    private void addAccount(VKAccessToken token, String cookie, VkUser vkUser, RlUser rlUser, boolean isNew) {
        // The flag is cleared first, so the retry offered by loginFailed below can start a new
        // sign-in.
        mIsLoginProcess = false;
        AppUser user = Data.getInstance().addUser(token, cookie, vkUser, rlUser);
        // A null from addUser ends the sign-in as a failure, with the retry dialog.
        if (user == null) {
            loginFailed();
            return;
        }
        Data.getInstance().setActiveUser(user);
        // setActiveUser returns early when the user was already made active (the first account
        // is activated by getActiveUser itself), so the token and cookies are pushed here too.
        Data.getInstance().updateLogin();
        // Offered only to a server user created by this sign-in that has not used a promo yet.
        if (isNew && !rlUser.isPromoUsed()) {
            showPromoDialog(user);
        }
    }

    /**
     * The signed-in account, if any, gets its token back; the user may try again.
     */
    private void loginFailed() {
        mIsLoginProcess = false;
        if (!Data.getInstance().getUsers().isEmpty()) {
            // Needed because onLogin saved the new token as current before the later step failed.
            Data.getInstance().updateLogin();
        }
        DialogTwoButtons dialog = new DialogTwoButtons(this);
        dialog.setMessage(R.string.main_message_login_error);
        dialog.setMessageGravity(Gravity.CENTER_HORIZONTAL);
        dialog.setButtons(R.string.dialog_button_cancel, R.string.dialog_button_retry);
        dialog.setListener(new DialogTwoButtons.Listener() {
            @Override
            public boolean onButtonClick(DialogTwoButtons dialog, int index) {
                // Index 1 is the retry button; cancel only closes the dialog.
                if (index == 1) {
                    vkLogin();
                }
                return true;
            }
        });
        dialog.show();
    }

    /**
     * A new user may enter a friend's promo code once; an empty field or cancel sends nothing.
     */
    private void showPromoDialog(final AppUser user) {
        DialogTextTwoButtons dialog = new DialogTextTwoButtons(this);
        dialog.setMessage(R.string.main_message_promo);
        dialog.setMessageGravity(Gravity.CENTER_HORIZONTAL);
        dialog.setFieldHint(R.string.main_hint_promo);
        dialog.setButtons(R.string.dialog_button_cancel, R.string.main_button_send);
        dialog.setListener(new DialogTextTwoButtons.Listener() {
            @Override
            public boolean onButtonClick(DialogTextTwoButtons dialog, int index, String text) {
                // Text of spaces only counts as empty; the code is sent trimmed.
                if (index == 1 && text.trim().length() > 0) {
                    sendPromo(user, text.trim());
                }
                return true;
            }
        });
        dialog.show();
    }

    private void sendPromo(final AppUser user, String promo) {
        ApiDataExchange.asyncSendPromo(user, promo, new ApiDataExchange.Completer<Boolean>() {
            @Override
            public void onResult(Boolean result) {
                FlurryHelper.logFirstPromoActivation(result ? "success" : "failure");
                if (result) {
                    // The server user is re-read so the promo's effect shows on it.
                    updateRlUser(user);
                }
                else {
                    showMessage(R.string.main_message_promo_error);
                }
            }

            @Override
            public void onError(ApiRequest.Error error) {
                FlurryHelper.logFirstPromoActivation("error");
                showMessage(R.string.main_message_promo_error);
            }
        });
    }

    // Обновление данных.

    /**
     * Re-reads the server user; the new balance comes back through onChangedRlUser.
     */
    public void rlStartUpdateUser() {
        // Without an active user nothing is requested.
        AppUser user = Data.getInstance().getActiveUser();
        if (user != null) {
            updateRlUser(user);
        }
    }

    private void updateRlUser(final AppUser user) {
        ApiDataExchange.asyncGetUser(user.getVkUser(), new ApiDataExchange.Completer<RlUser>() {
            @Override
            public void onResult(RlUser result) {
                // The result goes to the user the request was made for, even if another account
                // became active meanwhile.
                user.setRlUser(result);
            }

            @Override
            public void onError(ApiRequest.Error error) {
                FlurryHelper.logGetDataError("rl_user");
            }
        });
    }

    /**
     * Each vkUpdate method calls the listener exactly once, with no active user, on success and on
     * error, so a caller waiting for it always finishes.
     */
    public void vkUpdatePhotos(final OnUpdateListener listener) {
        final AppUser user = Data.getInstance().getActiveUser();
        if (user == null) {
            listener.onCompleted();
            return;
        }
        VkDataExchange.getPhotos(user.getVkUser(), new VkDataExchange.GetPhotosListener() {
            @Override
            public void onSuccesed(List<VkPhoto> photos) {
                user.setPhotos(photos);
                listener.onCompleted();
            }

            @Override
            public void onError() {
                FlurryHelper.logGetDataError("photos");
                listener.onCompleted();
            }
        });
    }

    public void vkUpdateLikers(final OnUpdateListener listener) {
        final AppUser user = Data.getInstance().getActiveUser();
        if (user == null) {
            listener.onCompleted();
            return;
        }
        // Likers are counted over the photos stored on the user, so vkUpdatePhotos has to run
        // first for them to be current.
        VkDataExchange.getLikers(user.getVkUser(), user.getPhotos(), new VkDataExchange.GetLikersListener() {
            @Override
            public void onSuccesed(VkDataExchange.GetLikersResult result) {
                user.setLikers(result.allLikers, result.maleLikers, result.femaleLikers);
                listener.onCompleted();
            }

            @Override
            public void onError() {
                FlurryHelper.logGetDataError("likers");
                listener.onCompleted();
            }
        });
    }

    /**
     * Guests come from the current token's notifications, which belong to the active user.
     */
    public void vkUpdateGuests(final OnUpdateListener listener) {
        final AppUser user = Data.getInstance().getActiveUser();
        if (user == null) {
            listener.onCompleted();
            return;
        }
        VkDataExchange.getGuests(new VkDataExchange.GetGuestsListener() {
            @Override
            public void onSuccesed(VkDataExchange.GetGuestsResult result) {
                user.setGuests(result.allGuests, result.maleGuests, result.femaleGuests);
                listener.onCompleted();
            }

            @Override
            public void onError() {
                FlurryHelper.logGetDataError("guests");
                listener.onCompleted();
            }
        });
    }

    public void vkUpdateFriends(final OnUpdateListener listener) {
        final AppUser user = Data.getInstance().getActiveUser();
        if (user == null) {
            listener.onCompleted();
            return;
        }
        // The user's own VkUser is passed, so his rating is set along with his friends'.
        VkDataExchange.getFriends(user.getVkUser(), new VkDataExchange.GetFriendsListener() {
            @Override
            public void onSuccesed(List<VkUser> friends) {
                user.setFriends(friends);
                listener.onCompleted();
            }

            @Override
            public void onError() {
                FlurryHelper.logGetDataError("friends");
                listener.onCompleted();
            }
        });
    }

    public void vkUpdateGroups(final OnUpdateListener listener) {
        final AppUser user = Data.getInstance().getActiveUser();
        if (user == null) {
            listener.onCompleted();
            return;
        }
        VkDataExchange.getGroups(user.getVkUser(), new VkDataExchange.GetGroupsListener() {
            @Override
            public void onSuccesed(List<VkGroup> groups) {
                user.setGroups(groups);
                listener.onCompleted();
            }

            @Override
            public void onError() {
                FlurryHelper.logGetDataError("groups");
                listener.onCompleted();
            }
        });
    }

    // Монеты.

    public void checkCoins(int price, OnCheckListener listener) {
        checkBalance(price, R.string.main_message_not_enough_coins, listener);
    }

    public void checkCoinsForGuests(int price, OnCheckListener listener) {
        checkBalance(price, R.string.main_message_not_enough_coins_guests, listener);
    }

    public void checkCoinsForAddAccount(int price, OnCheckListener listener) {
        checkBalance(price, R.string.main_message_not_enough_coins_account, listener);
    }

    /**
     * When the balance does not cover the price, the user is told so and may open the coin shop.
     * message takes the price and the balance.
     */
    private void checkBalance(int price, int message, OnCheckListener listener) {
        AppUser user = Data.getInstance().getActiveUser();
        // No active user counts as a balance of 0 and always fails. With price 50 and balance 30
        // the message gets 50 and 30, and the listener gets false.
        int balance = (user != null ? user.getRlUser().getBalance() : 0);
        if (user != null && balance >= price) {
            listener.onCompleted(true);
            return;
        }
        DialogTwoButtons dialog = new DialogTwoButtons(this);
        // The format arguments are the price first, then the balance.
        dialog.setMessage(getResources().getString(message, price, balance));
        dialog.setMessageGravity(Gravity.CENTER_HORIZONTAL);
        dialog.setButtons(R.string.dialog_button_cancel, R.string.main_button_buy_coins);
        dialog.setListener(new DialogTwoButtons.Listener() {
            @Override
            public boolean onButtonClick(DialogTwoButtons dialog, int index) {
                if (index == 1) {
                    pushView(new FullDialogBuyCoins(MainActivity.this));
                }
                return true;
            }
        });
        dialog.show();
        // The answer is false at once, before the user picks a button; buying coins from the
        // dialog does not repeat the check.
        listener.onCompleted(false);
    }

    /**
     * Creates the order, activates it (this spends the coins), then refreshes the balance.
     */
    public void createOrder(final AppUser user, ApiParams.SocialType social, final ApiParams.Type type, String url,
                            final ApiParams.Rate rate, final ApiParams.Country country, final int count,
                            final ApiParams.Gender gender, String description) {
        // If creation succeeds and activation then fails, the order stays created but not
        // activated; only the error message is shown.
        ApiDataExchange.asyncCreateOrder(user.getVkUser(), social, type, url, rate, country, count, gender, description,
            new ApiDataExchange.Completer<RlOrder>() {
                @Override
                public void onResult(RlOrder order) {
                    ApiDataExchange.asyncActivateOrder(user.getRlUser(), order, new ApiDataExchange.Completer<Boolean>() {
                        @Override
                        public void onResult(Boolean result) {
                            if (result) {
                                FlurryHelper.logMakeOrder(type, count, country, gender, rate);
                                showMessage(R.string.main_message_order_created);
                            }
                            else {
                                showMessage(R.string.main_message_error);
                            }
                            // Refreshed on either answer of the activation; after a request error
                            // the balance is left as it was.
                            updateRlUser(user);
                        }

                        @Override
                        public void onError(ApiRequest.Error error) {
                            showMessage(R.string.main_message_error);
                        }
                    });
                }

                @Override
                public void onError(ApiRequest.Error error) {
                    showMessage(R.string.main_message_error);
                }
            });
    }

    /**
     * The guests grid unlocks through onChangedRlUser once the re-read user has the flag.
     */
    public void showAllGuests(final AppUser user) {
        ApiDataExchange.asyncShowAllGuests(user, new ApiDataExchange.Completer<Boolean>() {
            @Override
            public void onResult(Boolean result) {
                if (result) {
                    FlurryHelper.logShowAllGuests();
                    updateRlUser(user);
                }
                else {
                    showMessage(R.string.main_message_error);
                }
            }

            @Override
            public void onError(ApiRequest.Error error) {
                showMessage(R.string.main_message_error);
            }
        });
    }

    public void payAddAccount(final AppUser user, final OnPayAddAccountListener listener) {
        ApiDataExchange.asyncSpendCoins1(user, new ApiDataExchange.Completer<Boolean>() {
            @Override
            public void onResult(Boolean result) {
                if (result) {
                    FlurryHelper.logAddAccount();
                    updateRlUser(user);
                }
                else {
                    showMessage(R.string.main_message_error);
                }
                // The listener hears the result after the message, and after the refresh has been
                // started.
                listener.onCompleted(result);
            }

            @Override
            public void onError(ApiRequest.Error error) {
                showMessage(R.string.main_message_error);
                listener.onCompleted(false);
            }
        });
    }

    // Покупки.

    /**
     * Reads the products and their prices into ItemCoins. onCompleted comes on the UI thread,
     * also when the inventory could not be read.
     */
    public void billingUpdateProducts(final OnUpdateListener listener) {
        // Queries run on the parallel pool: a plain execute() would queue this behind every other
        // AsyncTask of the process, which then run one at a time.
        new AsyncTask<Void, Void, Inventory>() {
            @Override
            protected Inventory doInBackground(Void... params) {
                // One SKU per ItemCoins.Item, in the enum's order.
                List<String> skus = new ArrayList<String>();
                for (ItemCoins.Item item : ItemCoins.Item.values()) {
                    skus.add(item.getSku());
                }
                try {
                    // true asks for the product details as well, which carry the prices.
                    return mIabHelper.queryInventory(true, skus);
                }
                catch (IabException e) {
                    // The list in ItemCoins then stays as it was; onPostExecute logs the failure.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Inventory inventory) {
                if (inventory != null) {
                    ItemCoins.updateList(inventory);
                }
                else {
                    FlurryHelper.logGetDataError("products");
                }
                listener.onCompleted();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * A paid purchase is credited by the server, then the balance is refreshed. A coin pack is
     * consumed after that so it can be bought again; the subscription stays owned.
     */
    public void billingStartPurchase(final ItemCoins item) {
        // Without an active user there is no account to credit, so no purchase starts and nothing
        // is shown.
        final AppUser user = Data.getInstance().getActiveUser();
        if (user == null) {
            return;
        }
        // Read before the flow starts, so every outcome is logged with the pack's coin count.
        final int count = item.getItem().getCount();
        mIabHelper.launchPurchaseFlow(this, item.getItem().getSku(), RC_PURCHASE, new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
                // Any failed result, a cancel by the user included, shows the not-paid message and
                // sends nothing to the server.
                if (result.isFailure()) {
                    FlurryHelper.logBuyCoins(count, "failure");
                    showMessage(R.string.main_message_purchase_not_paid);
                    return;
                }
                ApiDataExchange.asyncValidatePurchaseAndAddBalance(user, purchase, new ApiDataExchange.Completer<Boolean>() {
                    @Override
                    public void onResult(Boolean result) {
                        if (result) {
                            FlurryHelper.logBuyCoins(count, "success");
                            updateRlUser(user);
                            if (!item.getItem().isSubscribe()) {
                                consumePurchase(purchase);
                            }
                        }
                        else {
                            // A rejected purchase is not consumed, so a coin pack stays owned and
                            // the store will not sell it again until it is consumed.
                            FlurryHelper.logBuyCoins(count, "invalid");
                            showMessage(R.string.main_message_error);
                        }
                    }

                    @Override
                    public void onError(ApiRequest.Error error) {
                        FlurryHelper.logBuyCoins(count, "error");
                        showMessage(R.string.main_message_error);
                    }
                });
            }
        });
    }

    private void consumePurchase(final Purchase purchase) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // A failed consume is dropped here; the pack then stays owned until a later
                    // consume succeeds.
                    mIabHelper.consume(purchase);
                }
                catch (IabException e) {
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // Push-уведомления.

    /**
     * Gets the push token off the UI thread and hands it to Data, which sends it to the server
     * for every account. Called at start and by AppInstanceIDListenerService on a token refresh.
     */
    public static void registerGcm(final Context context) {
        // Static and given a Context, so a service can call it without an activity.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    // getToken does network work and must not run on the UI thread.
                    return InstanceID.getInstance(context).getToken(GCM_SENDER_ID, GoogleCloudMessaging.INSTANCE_ID_SCOPE);
                }
                catch (IOException e) {
                    // No token means no call to Data; the next start or token refresh tries again.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String token) {
                if (token != null) {
                    Data.getInstance().setGcmToken(token);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // Data.Listener

    @Override
    public void onChangedUsers() {
    }

    /**
     * A new active account (signed in or switched to) loads its data.
     */
    @Override
    public void onChangedCurrentUser() {
        refreshPages();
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

    @Override
    public void onChangedSettings() {
    }
}
