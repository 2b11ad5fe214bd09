package ru.obnevel.vk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import ru.obnevel.vk.data.ApiDataExchange;
import ru.obnevel.vk.data.Data;
import ru.obnevel.vk.data.RlTask;
import ru.obnevel.vk.data.VkUser;
import standin.Backend;

/**
 * UpdateService's pass over the tasks the user completed, started as MainActivity starts it.
 */
public class UpdateServiceTest extends StandInTest {

    private ServiceController<UpdateService> mService;

    /** Its thread loops until interrupted; it must not outlive the test. */
    @After
    public void stopServiceThread() throws Exception {
        // Null when the test ended before the service was built.
        if (mService == null) return;
        Field thread = UpdateService.class.getDeclaredField("mServiceThread");
        thread.setAccessible(true);
        ((Thread) thread.get(mService.get())).interrupt();
    }

    /** Queues a completed task as FullDialogTasks does, made hours ago so that it is due. */
    private static RlTask completed(long id, String url) throws Exception {
        // status true marks the task as a task that was handed out; url is the page the check
        // opens.
        JSONObject task = new JSONObject().put("status", true).put("id", id).put("url", url);
        // Eleven hours old, well past the 2 h wait, so the first pass takes it up. test1 false
        // means its first check is still to come.
        Data.getInstance().addTestTaskItem(new Data.TestTaskItem(new JSONObject()
                .put("time", System.currentTimeMillis() - 11 * 3600 * 1000L).put("test1", false)
                .put("user_id", 1001).put("task", task)));
        return new RlTask(task);
    }

    @Test
    public void passRollsBackUndoneTasks() throws Exception {
        startApp();
        VkUser me = Data.getInstance().getActiveUser().getVkUser();
        Backend.User user = server.backend.user(1001);
        // Joined Travel Club (order 3) and still in it; liked Anna's photo (order 1), then took the like back.
        server.vk.join(1001, 304);
        assertTrue(ApiDataExchange.syncSolveTask(me, completed(3, "https://vk.com/travel_club")));
        completed(99, "https://vk.com/no_such_page");
        assertTrue(ApiDataExchange.syncSolveTask(me, completed(1, "https://vk.com/id1002?z=photo1002_601")));
        // The balance after both solves; the rollback must take back exactly the like's 1 coin.
        int balance = user.balance;

        // MainActivity's start queued this intent, and the service is built from it.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UpdateService.class.getName(), started.getComponent().getClassName());
        // startCommand(0, 1) means no flags and start id 1.
        mService = Robolectric.buildService(UpdateService.class, started).create().startCommand(0, 1);

        // The undone like is rolled back on the server (the coins go back) and dropped; the task
        // still done is kept for its second check; the one that can't be checked stays.
        waitFor(() -> Data.getInstance().getTestTaskItems().size() == 2
                && Data.getInstance().getTestTaskItems().get(0).getTest1());
        List<Data.TestTaskItem> items = Data.getInstance().getTestTaskItems();
        assertEquals(3, items.get(0).getTask().getId());
        assertEquals(99, items.get(1).getTask().getId());
        assertFalse(items.get(1).getTest1());
        assertEquals(balance - 1, user.balance);
        assertFalse(user.tasksDone.contains(1L));
        // The like's rollback returns order 1's ready count to 3.
        assertEquals(3, server.backend.orders.get(1L).ready);
        assertTrue(user.tasksDone.contains(3L));

        // A stopped service ends its loop.
        Field field = UpdateService.class.getDeclaredField("mServiceThread");
        field.setAccessible(true);
        Thread thread = (Thread) field.get(mService.get());
        mService.destroy();
        // A bounded join: a thread that ignores destroy fails the test instead of hanging it.
        thread.join(5000);
        assertFalse(thread.isAlive());
    }
}
