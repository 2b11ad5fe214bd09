package ru.obnevel.vk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import ru.obnevel.vk.data.Data;
import ru.obnevel.vk.data.ImageLoader;
import standin.StandInServer;

/**
 * Runs each test against a fresh stand-in server (the app's backend and VK) with the app pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {

    protected StandInServer server;

    @Before
    public void startStandIn() throws Exception {
        // Data keeps its first context for the life of the process; each test is a new start.
        Field data = Data.class.getDeclaredField("mInstance");
        data.setAccessible(true);
        data.set(null, null);
        Data.init(RuntimeEnvironment.getApplication());
        // The spinners turn forever: frames wait for the clock, which waitFor moves.
        ShadowChoreographer.setPaused(true);
        server = StandInServer.start();
        server.pointAppHere();
    }

    @After
    public void stopStandIn() throws Exception {
        server.stop();
        // The image loader is one task for the life of the process and retries its head job for
        // ever: jobs of this test's server must not block the next test's images.
        Field field = ImageLoader.class.getDeclaredField("sLoader");
        field.setAccessible(true);
        ImageLoader loader = (ImageLoader) field.get(null);
        if (loader != null) {
            Field jobs = ImageLoader.class.getDeclaredField("mJobs");
            jobs.setAccessible(true);
            List<?> list = (List<?>) jobs.get(loader);
            synchronized (list) {
                list.clear();
            }
            loader.cancel(true);
        }
    }

    /** Runs the main looper until done holds; fails after 15 s. */
    protected static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) return;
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
        waitFor(() -> Data.getInstance().getActiveUser() != null);
        return activity;
    }

    /** Every text shown under view, joined by newlines. */
    protected static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) sb.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) sb.append(texts(group.getChildAt(i)));
        }
        return sb.toString();
    }
}
