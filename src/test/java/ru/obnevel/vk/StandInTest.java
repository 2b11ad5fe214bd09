package ru.obnevel.vk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import ru.obnevel.vk.data.AppUser;
import ru.obnevel.vk.data.Data;
import ru.obnevel.vk.data.ImageLoader;
import standin.StandInServer;

/**
 * Runs each test against a fresh stand-in server (the app's backend and VK) with the app pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {

    /**
     * Started before each test and stopped after it; subclasses read its backend and vk state
     * through this field.
     */
    protected StandInServer server;

    @Before
    public void startStandIn() throws Exception {
        // Data keeps its first context for the life of the process; each test is a new start.
        Field data = Data.class.getDeclaredField("mInstance");
        // mInstance is static, so set(null, null) clears it and Data.init builds a new one on this
        // test's application.
        data.setAccessible(true);
        data.set(null, null);
        Data.init(RuntimeEnvironment.getApplication());
        // The spinners turn forever: frames wait for the clock, which waitFor moves.
        ShadowChoreographer.setPaused(true);
        // Each test starts its own server, and pointAppHere then sends the app to that server.
        server = StandInServer.start();
        server.pointAppHere();
    }

    @After
    public void stopStandIn() throws Exception {
        server.stop();
        // The image loader is one task for the life of the process and retries a failed job for
        // ever: jobs of this test's server must not hold up the next test's images.
        Field field = ImageLoader.class.getDeclaredField("sLoader");
        field.setAccessible(true);
        ImageLoader loader = (ImageLoader) field.get(null);
        if (loader != null) {
            Field jobs = ImageLoader.class.getDeclaredField("mJobs");
            jobs.setAccessible(true);
            List<?> list = (List<?>) jobs.get(loader);
            // Locked on the list itself because the loader's task also changes it from its own
            // thread.
            synchronized (list) {
                list.clear();
            }
            // cancel(true) also interrupts the task's thread if it is running.
            loader.cancel(true);
        }
    }

    /** Runs the main looper until done holds; fails after 15 s. */
    protected static void waitFor(BooleanSupplier done) {
        // Real time, not the looper's: idleFor moves only Robolectric's clock, so a looper
        // deadline would never pass while waiting on other threads.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Each round moves the main looper 20 ms and runs what falls due, paused Choreographer
            // frames included. The real sleep below gives network and loader threads time to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) return;
            // Checked after done, so a condition met on the last round still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Launches MainActivity as the launcher does and waits until the account is signed in. */
    protected MainActivity startApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Signed in means Data has an active user; the screens may still be loading.
        waitFor(() -> Data.getInstance().getActiveUser() != null);
        return activity;
    }

    /** Every text shown under view, joined by newlines. */
    protected static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        // A hidden or gone view adds nothing, and neither do its children.
        if (view.getVisibility() != View.VISIBLE) return "";
        // Subclasses of TextView, such as Button, are counted too.
        if (view instanceof TextView) sb.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) sb.append(texts(group.getChildAt(i)));
        }
        return sb.toString();
    }

    /** Every view of that class under root, in layout order. */
    protected static <T extends View> List<T> findAll(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // The root is checked before its children, so the result is depth-first in child order.
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) found.addAll(findAll(group.getChildAt(i), type));
        }
        return found;
    }

    /** The first view of that class under root, or null. */
    protected static <T extends View> T find(View root, Class<T> type) {
        List<T> found = findAll(root, type);
        return found.isEmpty() ? null : found.get(0);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The view on top of MainActivity's stack. */
    protected static View top(MainActivity activity) {
        ViewGroup views = activity.findViewById(R.id.layoutViews);
        // The last child is drawn on top. ViewGroup.getChildAt returns null when layoutViews is
        // empty.
        return views.getChildAt(views.getChildCount() - 1);
    }

    /** The texts of the dialog shown last, or "" when none is showing. */
    protected static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // isShowing is checked because a dismissed dialog stays the latest one in ShadowDialog.
        return dialog == null || !dialog.isShowing() ? "" : texts(dialog.getWindow().getDecorView());
    }

    /** Taps a button of the app's two-button dialog shown last. */
    protected static void tapDialogButton(int index) {
        // Index 0 taps textButton1; any other index taps textButton2.
        ShadowDialog.getLatestDialog().findViewById(index == 0 ? R.id.textButton1 : R.id.textButton2).performClick();
    }

    /** Gives the user coins on the server and lets the app re-read them. */
    protected static void giveCoins(StandInServer server, MainActivity activity, int coins) {
        server.backend.user(1001).balance = coins;
        activity.rlStartUpdateUser();
        // Read once; the wait polls this user's getRlUser each round, so a newly read RlUser is
        // seen.
        AppUser user = Data.getInstance().getActiveUser();
        waitFor(() -> user.getRlUser().getBalance() == coins);
    }

    /** Whether Data tells this view of its changes. */
    protected static boolean listensToData(View view) throws Exception {
        Field listeners = Data.class.getDeclaredField("mListeners");
        listeners.setAccessible(true);
        return ((List<?>) listeners.get(Data.getInstance())).contains(view);
    }

    /** A pull on the layout as its gesture ends: the spinner shows and the listener is called. */
    protected static void pull(SwipeRefreshLayout layout) throws Exception {
        // setRefreshing(true) shows the spinner but does not call the listener, so the private
        // listener is called directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** Fails unless each part shows, in this order. */
    protected static void assertOrder(String shown, String... names) {
        // indexOf finds the first match. A missing name gives -1, which is never above the
        // previous position. Example: in "a b", the names "a", "b" give 0 then 2 and pass; "b",
        // "a" fail because 0 is not above 2.
        int at = -1;
        for (String name : names) {
            int next = shown.indexOf(name);
            assertTrue(shown, next > at);
            at = next;
        }
    }
}
