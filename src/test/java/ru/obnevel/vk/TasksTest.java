package ru.obnevel.vk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import ru.obnevel.vk.data.ApiParams;
import ru.obnevel.vk.data.Data;
import standin.Backend;

/**
 * Earning coins: PageWins / FullDialogWins open a task page per type, whose VK page (not rebuilt)
 * is followed by its URL and script; the action is recorded on the stand-in as the site would.
 */
// The data package runs on Robolectric's clock, so the re-check queue's 2 h wait can be passed.
@Config(instrumentedPackages = "ru.obnevel.vk.data")
public class TasksTest extends StandInTest {

    /**
     * Set by startWithoutAd; every helper here reads it.
     */
    private MainActivity mActivity;
    private ViewGroup mViews;

    @Test
    public void eachTypePaysOnlyAfterItsActionThenNoneAreLeft() {
        openWinsTab();
        // actions, urls and rewards share an index with the rows, whose types are asserted to
        // follow ApiParams.Type's order.
        Runnable[] actions = {
            () -> server.vk.like(1001, 1002, 601),
            () -> server.vk.requestFriend(1001, 1005),
            () -> server.vk.join(1001, 304),
        };
        String[] urls = {"https://vk.com/id1002?z=photo1002_601", "https://vk.com/id1005", "https://vk.com/travel_club"};
        int[] rewards = {1, 2, 2};
        List<ListItemWins> rows = findAll(mActivity.findViewById(R.id.layoutPages), ListItemWins.class);
        for (int i = 0; i < 3; i++) {
            assertEquals(ApiParams.Type.values()[i], rows.get(i).getType());
            rows.get(i).findViewById(R.id.bgItem).performClick();
            FullDialogTasks page = loadedPage(urls[i]);
            // Read after the page loads, so the checks below see only this row's payment.
            int balance = server.backend.user(1001).balance;

            // Not done yet: told so, nothing paid.
            page.findViewById(R.id.bgButtonComplete).performClick();
            // textButton2 closes the "not done" dialog, and the page stays on top.
            dialog("ещё не выполнено").findViewById(R.id.textButton2).performClick();
            assertEquals(balance, server.backend.user(1001).balance);
            assertSame(page, top());

            actions[i].run();
            page.findViewById(R.id.bgButtonComplete).performClick();
            // Completing goes to the server first, so the page closes only later.
            waitFor(() -> top() != page);
            assertEquals(balance + rewards[i], server.backend.user(1001).balance);
            TextView coins = top().findViewById(R.id.textCoins);
            // The server balance after payment; the row's coin text must catch up to it.
            String paid = "" + server.backend.user(1001).balance;
            waitFor(() -> coins.getText().toString().equals(paid));
            // The one task of the type is done: the next page says so and closes.
            dialog("Новых заданий").findViewById(R.id.textButton2).performClick();
            // The page behind may be another task page or the list; it must not be a task page.
            assertTrue(!(top() instanceof FullDialogTasks));
        }
        // Each completed task waits 2 h for its re-check.
        assertTrue(Data.getInstance().getTestTaskItems().isEmpty());
        ShadowSystemClock.advanceBy(Duration.ofHours(3));
        List<Long> queued = new ArrayList<>();
        for (Data.TestTaskItem item : Data.getInstance().getTestTaskItems()) {
            assertEquals(1001, item.getUserId());
            queued.add(item.getTask().getId());
        }
        // Queued in completion order, which followed the row order.
        assertEquals(List.of(1L, 2L, 3L), queued);
    }

    @Test
    public void skipShowsTheNextTaskAndTheListReopensIt() {
        // A second like order from another user, so that skip has a task to go to.
        Backend.Order order = new Backend.Order();
        order.id = 9;
        order.externalUserId = 1003;
        order.social = "vk";
        order.type = "like";
        order.url = "https://vk.com/id1002?z=photo1002_602";
        order.country = "All";
        order.male = "";
        order.count = 5;
        order.active = true;
        server.backend.orders.put(order.id, order);
        startWithoutAd();
        mActivity.pushView(new FullDialogWins(mActivity));
        View wins = top();
        List<ListItemWins> rows = new ArrayList<>();
        // addAll returns false while no row is laid out, so the wait ends once the rows appear.
        waitFor(() -> rows.addAll(findAll(wins, ListItemWins.class)));
        rows.get(0).findViewById(R.id.bgItem).performClick();
        FullDialogTasks page = loadedPage("https://vk.com/id1002?z=photo1002_601");
        int balance = server.backend.user(1001).balance;

        page.findViewById(R.id.bgButtonSkip).performClick();
        FullDialogTasks next = loadedPage(order.url);
        assertTrue(next != page);
        assertEquals(balance, server.backend.user(1001).balance);
        // Skipping pays nothing and leaves order 1's ready count at 3.
        assertEquals(3, server.backend.orders.get(1L).ready);

        // Back to the list: the type reopens on the page skipped to.
        mActivity.onBackPressed();
        assertSame(wins, top());
        rows.get(0).findViewById(R.id.bgItem).performClick();
        // The same page object, not a reloaded one.
        assertSame(next, top());

        // Done from there, the list shows the new balance.
        server.vk.like(1001, 1002, 602);
        next.findViewById(R.id.bgButtonComplete).performClick();
        dialog("Новых заданий").findViewById(R.id.textButton2).performClick();
        assertSame(wins, top());
        TextView coins = wins.findViewById(R.id.textCoins);
        waitFor(() -> coins.getText().toString().equals("" + (balance + 1)));
    }

    @Test
    public void aFailedFetchIsToldAndRetried() {
        openWinsTab();
        server.setFailing(true);
        // Failing before the tap makes the page's first fetch fail.
        findAll(mActivity.findViewById(R.id.layoutPages), ListItemWins.class).get(0).findViewById(R.id.bgItem).performClick();
        View page = top();
        Dialog dialog = dialog("Не удалось загрузить");
        assertSame(page, top());
        server.setFailing(false);
        // The retry fetches again from the working server, and the same page stays on top.
        dialog.findViewById(R.id.textButton2).performClick();
        loadedPage("https://vk.com/id1002?z=photo1002_601");
        assertSame(page, top());
    }

    private void startWithoutAd() {
        mActivity = startApp();
        mViews = mActivity.findViewById(R.id.layoutViews);
        // Back closes the full-screen ad, as a user would.
        waitFor(() -> mViews.getChildCount() > 0);
        mActivity.onBackPressed();
    }

    /** The Wins tab as MainActivity shows it, with its three rows laid out. */
    private void openWinsTab() {
        startWithoutAd();
        ((ViewGroup) mActivity.findViewById(R.id.tabWidget)).getChildAt(4).performClick();
        waitFor(() -> findAll(mActivity.findViewById(R.id.layoutPages), ListItemWins.class).size() == 3);
    }

    private View top() {
        // Null when layoutViews has no children.
        return mViews.getChildAt(mViews.getChildCount() - 1);
    }

    /** The top task page once it has loaded url and its page finished (ready, the action's link outlined). */
    private FullDialogTasks loadedPage(String url) {
        FullDialogTasks page = (FullDialogTasks) top();
        WebView web = page.findViewById(R.id.webView);
        waitFor(() -> url.equals(shadowOf(web).getLastLoadedUrl()));
        // The view stays hidden until onPageFinished. Robolectric's WebView does not call the
        // client, so the test calls it.
        assertTrue(web.getVisibility() != View.VISIBLE);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        waitFor(() -> web.getVisibility() == View.VISIBLE);
        // After the page finishes, the app loads a javascript: URL, which is now the last one
        // loaded.
        String script = shadowOf(web).getLastLoadedUrl();
        assertTrue(script.startsWith("javascript:") && script.contains("/like?act=add") && script.contains("act=enter"));
        return page;
    }

    /** Waits for a shown dialog whose text has message. */
    private static Dialog dialog(String message) {
        // isShowing is checked too, because an earlier dismissed dialog stays the latest one.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(message));
        return ShadowDialog.getLatestDialog();
    }
}
