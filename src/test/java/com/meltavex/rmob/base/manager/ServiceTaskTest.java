/*
 * Tests AdManager's task scheduling against the bound ad service. Once ServiceManager holds a
 * binder, tasks submitted through AdManager run off the test thread and timer tasks repeat at
 * their period. close drops the binder, and a fresh getInstance binds again. The second test
 * checks two things: destroying RmobAdService stops its timer tasks and empties its handler, and
 * stop followed by close unbinds the connection exactly once.
 */
package com.meltavex.rmob.base.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;

import com.meltavex.rmob.base.service.RmobAdService;
import com.meltavex.rmob.base.service.ServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import standin.AndroidServices;
import standin.Renderer;

@RunWith(RobolectricTestRunner.class)
public class ServiceTaskTest {

    @Test
    public void tasksRunOnTheBoundServiceOnceItIsConnected() throws Exception {
        AndroidServices.bindAdService();
        Application app = RuntimeEnvironment.getApplication();
        final List<String> ran = new CopyOnWriteArrayList<String>();
        AdManager manager = AdManager.getInstance(app);
        // This task is given before any binder exists. The final check expects the reopened task
        // as entry two, which shows this one is dropped rather than queued.
        manager.submitTask(() -> ran.add("before the binder"));
        assertTrue(Renderer.runUntil(() -> !ServiceManager.getInstance(app).isBinderNull()));

        manager.submitTask(() -> ran.add(Thread.currentThread().getName()));
        assertTrue(Renderer.runUntil(() -> ran.size() == 1));
        // The recorded thread name differs from the test thread's, so submitTask hands work to
        // another thread instead of running it inline.
        assertNotEquals(Thread.currentThread().getName(), ran.get(0));
        final AtomicInteger ticks = new AtomicInteger();
        // At least three ticks show that the task repeats rather than running once.
        manager.startTimerTask(20, ticks::incrementAndGet);
        assertTrue(Renderer.runUntil(() -> ticks.get() >= 3));

        // close releases the binder, so getInstance afterwards must bind again before new tasks
        // can run.
        manager.close();
        assertTrue(ServiceManager.getInstance(app).isBinderNull());
        AdManager reopened = AdManager.getInstance(app);
        assertTrue(Renderer.runUntil(() -> !ServiceManager.getInstance(app).isBinderNull()));
        reopened.submitTask(() -> ran.add("after reopening"));
        assertTrue(Renderer.runUntil(() -> ran.size() == 2));
        assertEquals("after reopening", ran.get(1));
    }

    @Test
    public void theServiceEndsItsWorkWhenDestroyedAndAStoppedOneIsUnboundOnce() throws Exception {
        RmobAdService service = AndroidServices.bindAdService();
        Application app = RuntimeEnvironment.getApplication();
        AdManager manager = AdManager.getInstance(app);
        assertTrue(Renderer.runUntil(() -> !ServiceManager.getInstance(app).isBinderNull()));
        final AtomicInteger first = new AtomicInteger();
        final AtomicInteger second = new AtomicInteger();
        manager.startTimerTask(20, first::incrementAndGet);
        manager.startTimerTask(20, second::incrementAndGet);
        assertTrue(Renderer.runUntil(() -> first.get() >= 2 && second.get() >= 2));

        service.onDestroy();
        int firstRuns = first.get();
        // Sleeps 300 ms so that a timer still alive after onDestroy would add ticks beyond the one
        // allowed below.
        Thread.sleep(300);
        // A run already under way may end after the pool is shut down, but no new one starts.
        assertTrue(first.get() <= firstRuns + 1);
        // Reads the service's private handler by reflection; onDestroy must leave no pending
        // messages or callbacks on it.
        Handler handler = ReflectionHelpers.getField(service, "handler");
        assertFalse((Boolean) ReflectionHelpers.callInstanceMethod(handler, "hasMessagesOrCallbacks"));

        // stop and then close must together record exactly one unbound connection.
        ServiceManager.getInstance(app).stop();
        ServiceManager.getInstance(app).close();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }
}
