/*
 * Shows one task page at a time in a WebView. It fetches a task of the set type for the active
 * user, loads the task's URL, and once an http page finishes it marks the page Ready so the skip
 * and complete buttons respond. Each status change goes through showUI, which swaps the indicator
 * and the WebView and, only while attached, opens the no-task or error dialog. On first attach a
 * page builds a successor page of the same type, which starts its own fetch at once. Skip, or a
 * completion the check accepts, reports the pair to the Listener and replaces this view with that
 * successor. The coin balance follows Data changes through the Data.Listener callbacks.
 */
package ru.obnevel.vk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.Gravity;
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

import ru.obnevel.vk.data.ApiDataExchange;
import ru.obnevel.vk.data.ApiParams;
import ru.obnevel.vk.data.ApiRequest;
import ru.obnevel.vk.data.AppUser;
import ru.obnevel.vk.data.Data;
import ru.obnevel.vk.data.RlTask;
import ru.obnevel.vk.data.VkDataExchange;

public class FullDialogTasks extends FrameLayout implements Data.Listener {
    /**
     * Lifecycle of one page: Init until a fetch starts, GetTask while the API call runs,
     * LoadingPage while the WebView loads the task URL, and Ready once an http page has finished.
     * NoTask and ErrorTask are end states; a later attach or the retry button starts getTask again
     * from them.
     */
    public enum Status {
        Init,
        GetTask,
        NoTask,
        ErrorTask,
        LoadingPage,
        Ready;
    }
    private final Resources mResources;
    private ActivityIndicator mIndicator;
    private TextView mTextTitle;
    private View mButtonBack;
    private TextView mTextCoins;
    private AnimatedFrameLayout mBgButtonSkip;
    private TextView mButtonSkip;
    private AnimatedFrameLayout mBgButtonComplete;
    private TextView mButtonComplete;
    private WebView mWebView;
    /**
     * Extra headers passed with every loadUrl in this class. The map starts empty and nothing in
     * this class adds to it.
     */
    private Map<String, String> mHeaders = new HashMap<>();
    private AppUser mUser = Data.getInstance().getActiveUser();
    private ApiParams.Type mType;
    private RlTask mTask;
    /**
     * Successor page of the same type, created on first attach. Skip and complete switch to it,
     * and by then its own task fetch has already been running while this page was shown.
     */
    private FullDialogTasks mNextTaskDialog;
    private Status mStatus = Status.Init;
    /**
     * Must be set before skip or complete runs, because both call onNextPage on it.
     */
    private Listener mListener;
    /**
     * Gates the dialogs in showUI, so a successor that fetches offscreen does not open messages
     * for its own fetch.
     */
    private boolean mIsAttached;
    public FullDialogTasks(Context context) {
        super(context);

        mResources = context.getResources();
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.full_dialog_tasks, this, true);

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

        mBgButtonSkip = (AnimatedFrameLayout) findViewById(R.id.bgButtonSkip);
        mBgButtonSkip.setBackgroundTapedColor(itemsTapedColor);
        mBgButtonSkip.setCircleColor(itemsCircleColor);
        mBgButtonSkip.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored until the task page has finished loading. A click needs the
                // view on screen, and attaching has already created mNextTaskDialog. The listener
                // hears of the swap before replaceView, so the owner's stored page for this type
                // becomes the successor.
                if (mStatus == Status.Ready) {
                    FlurryHelper.logCompleteTask(mType, "skipped");
                    mListener.onNextPage(FullDialogTasks.this, mNextTaskDialog);
                    MainActivity.getLastActivity().replaceView(mNextTaskDialog);
                }
            }
        });
        mButtonSkip = (TextView) findViewById(R.id.buttonSkip);
        mButtonSkip.setTypeface(Font.getRegular());

        mBgButtonComplete = (AnimatedFrameLayout) findViewById(R.id.bgButtonComplete);
        mBgButtonComplete.setBackgroundTapedColor(itemsTapedColor);
        mBgButtonComplete.setCircleColor(itemsCircleColor);
        mBgButtonComplete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mStatus == Status.Ready) {
                    // The active user is read again at click time. Both the user and a fetched
                    // task are needed before the completion check can run.
                    final AppUser user = Data.getInstance().getActiveUser();
                    if (mTask != null && user != null) {
                        // The activity stays busy until the success path or a dialog's OK button
                        // calls endLongtimeProcess.
                        MainActivity.getLastActivity().beginLongtimeProcess();
                        VkDataExchange.asyncCheckTaskAndSolve(user, mTask, new VkDataExchange.CheckTaskListener() {
                            @Override
                            public void onSuccesed(Boolean result) {
                                if (result) {
                                    // Records the solved task under this VK user's id in Data
                                    // before moving on to the next page.
                                    Data.TestTaskItem testItem = new Data.TestTaskItem(user.getVkUser().getId(), mTask);
                                    Data.getInstance().addTestTaskItem(testItem);

                                    // Order: the listener first, then the view swap, then the end
                                    // of the busy state and a refresh of the user by the activity.
                                    mListener.onNextPage(FullDialogTasks.this, mNextTaskDialog);
                                    FlurryHelper.logCompleteTask(mType, "completed");
                                    MainActivity.getLastActivity().replaceView(mNextTaskDialog);
                                    MainActivity.getLastActivity().endLongtimeProcess();
                                    MainActivity.getLastActivity().rlStartUpdateUser();
                                }
                                else {
                                    // Status stays Ready, so once OK is pressed the user can
                                    // finish the action on the page and press complete again.
                                    FlurryHelper.logCompleteTask(mType, "notcompleted");
                                    DialogTwoButtons dialog = new DialogTwoButtons(MainActivity.getLastActivity());
                                    dialog.setMessage(R.string.wins_message_not_completed);
                                    dialog.setMessageGravity(Gravity.CENTER_HORIZONTAL);
                                    dialog.setButtons(null, R.string.dialog_button_ok);
                                    dialog.setListener(new DialogTwoButtons.Listener() {
                                        @Override
                                        public boolean onButtonClick(DialogTwoButtons dialog, int button) {
                                            MainActivity.getLastActivity().endLongtimeProcess();
                                            return true;
                                        }
                                    });
                                    dialog.show();
                                }
                            }

                            @Override
                            public void onError() {
                                // Same dialog as the not-completed case, but with an error message
                                // and no analytics event. The page stays Ready.
                                DialogTwoButtons dialog = new DialogTwoButtons(MainActivity.getLastActivity());
                                dialog.setMessage(R.string.wins_message_error_complete);
                                dialog.setMessageGravity(Gravity.CENTER_HORIZONTAL);
                                dialog.setButtons(null, R.string.dialog_button_ok);
                                dialog.setListener(new DialogTwoButtons.Listener() {
                                    @Override
                                    public boolean onButtonClick(DialogTwoButtons dialog, int button) {
                                        MainActivity.getLastActivity().endLongtimeProcess();
                                        return true;
                                    }
                                });
                                dialog.show();
                            }
                        });
                    }
                }
            }
        });
        mButtonComplete = (TextView) findViewById(R.id.buttonComplete);
        mButtonComplete.setTypeface(Font.getRegular());

        mWebView = (WebView) findViewById(R.id.webView);
        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.setVisibility(INVISIBLE);
        WebSettings webSettings = mWebView.getSettings();
        // JavaScript is needed for the javascript: URL that onPageFinished loads to outline a
        // link.
        webSettings.setJavaScriptEnabled(true);

        // Registered here and removed only in finalize, so balance updates also reach a page that
        // waits offscreen as a successor.
        Data.getInstance().addListener(this);

        updateData();
        updateCoins();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        mIsAttached = true;

        // Only the first attach creates a successor, and reattaching keeps the same one. Calling
        // setType on it starts its fetch now, while this page is on screen.
        if (mNextTaskDialog == null) {
            mNextTaskDialog = new FullDialogTasks(MainActivity.getLastActivity());
            mNextTaskDialog.setType(mType);
        }
        // getTask shows the UI itself, through setStatus.
        if (mStatus == Status.NoTask || mStatus == Status.ErrorTask || mStatus == Status.Init) {
            getTask();
        } else {
            // A page that is already fetching, loading or Ready only redraws; a fetch in flight is
            // not restarted.
            showUI();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cleared before detaching, so showUI raises no dialogs for this page while it is off
        // screen.
        mIsAttached = false;
        super.onDetachedFromWindow();
    }

    @Override
    protected void finalize() throws Throwable {
        // Drops the Data registration from the constructor when the page is collected.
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
     * Sets the title from the type's page title. Each call also starts a new task fetch.
     */
    public void setType(ApiParams.Type type) {
        mType = type;
        mTextTitle.setText(mType.getPageTitle());
        getTask();
    }

    public ApiParams.Type getType() {
        return mType;
    }

    public void getTask() {
        // A missing type or user ends in ErrorTask without any request. If the page is attached,
        // that opens the retry dialog.
        AppUser user = Data.getInstance().getActiveUser();
        if (mType == null || user == null) {
            setStatus(Status.ErrorTask);
            return;
        }
        setStatus(Status.GetTask);
        ApiDataExchange.asyncGetTask(ApiParams.SocialType.Vk, user, mType, new ApiDataExchange.Completer<RlTask>() {
            @Override
            public void onResult(RlTask result) {
                // A result whose status is false counts as no new task for this type. The URL is
                // loaded before LoadingPage is set, and onPageFinished later moves the page to
                // Ready.
                if(result.getStatus()) {
                    mTask = result;
                    mWebView.loadUrl(mTask.getUrl(), mHeaders);
                    setStatus(Status.LoadingPage);
                }
                else {
                    FlurryHelper.logNoNewTasks(mType);
                    setStatus(Status.NoTask);
                }
            }

            @Override
            public void onError(ApiRequest.Error error) {
                setStatus(Status.ErrorTask);
            }
        });
    }

    /**
     * Every call redraws. So each NoTask or ErrorTask set while the page is attached opens a new
     * dialog.
     */
    private void setStatus(Status status) {
        mStatus = status;
        showUI();
    }

    private void showUI() {
        // Only Ready shows the page. Every other status, including the two end states, shows the
        // indicator instead.
        if (mStatus == Status.Ready) {
            mIndicator.setVisibility(INVISIBLE);
            mWebView.setVisibility(VISIBLE);
        }
        else {
            mIndicator.setVisibility(VISIBLE);
            mWebView.setVisibility(INVISIBLE);
        }

        if (mIsAttached) {
            if (mStatus == Status.NoTask) {
                DialogTwoButtons dialog = new DialogTwoButtons(MainActivity.getLastActivity());
                dialog.setMessage(R.string.wins_message_no_new);
                dialog.setMessageGravity(Gravity.CENTER_HORIZONTAL);
                dialog.setButtons(null, R.string.dialog_button_ok);
                dialog.setListener(new DialogTwoButtons.Listener() {
                    @Override
                    public boolean onButtonClick(DialogTwoButtons dialog, int button) {
                        // OK on the no-task message closes this page.
                        MainActivity.getLastActivity().popView();
                        return true;
                    }
                });
                dialog.show();
            }
            else if (mStatus == Status.ErrorTask) {
                DialogTwoButtons dialog = new DialogTwoButtons(MainActivity.getLastActivity());
                dialog.setMessage(R.string.wins_message_error_get_task);
                dialog.setMessageGravity(Gravity.CENTER_HORIZONTAL);
                dialog.setButtons(R.string.dialog_button_cancel, R.string.dialog_button_retry);
                dialog.setListener(new DialogTwoButtons.Listener() {
                    @Override
                    public boolean onButtonClick(DialogTwoButtons dialog, int button) {
                        // second button is "retry"
                        if (button == 1) {
                            getTask();
                        } else {
                            // Cancel closes this page.
                            MainActivity.getLastActivity().popView();
                        }
                        return true;
                    }
                });
                dialog.show();
            }
        }
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Keeps navigation inside this WebView, and turns the end of each http page load into Ready
     * plus a script that outlines one link.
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
            // Only URLs that contain "http" count. The work is posted to the WebView's queue, so
            // it runs on the UI thread after this callback returns.
            if (url.contains("http")) {
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Every http page finish sets Ready again, including links the user
                        // follows, and each one reruns the outline script.
                        setStatus(Status.Ready);
                        // outline the first like / accept-friend / join-club link on the page
                        mWebView.loadUrl("javascript:(function(){ var allElements = document.getElementsByTagName(\"a\"); for(var i=0; i < allElements.length; i++){ var ref = allElements[i].href; if((ref.indexOf(\"/like?act=add\") > -1)||(ref.indexOf(\"/friends?act=accept\") > -1)||((ref.indexOf(\"/club\") > -1) && (ref.indexOf(\"act=enter\") > -1))) {allElements[i].setAttribute(\"style\",\"border: 5px solid orange\");break;}}})();", mHeaders);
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

    /**
     * Called with the page being replaced and its successor, before the successor is shown.
     */
    public interface Listener {
        public abstract void onNextPage(FullDialogTasks current, FullDialogTasks next);
    }
}
