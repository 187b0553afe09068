package com.lanrilor.core.task;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TaskQueueTest {

    private static Task task(Runnable work) {
        return new Task() {
            @Override public String getName() { return null; }
            @Override public void onComplete(TaskResult taskResult) { }
            @Override public TaskResult execute() {
                work.run();
                return new TaskResult(true, null, 0);
            }
        };
    }

    @Test
    public void aTaskThatThrowsDoesNotStopTheTasksQueuedAfterIt() throws Exception {
        TaskQueue queue = new TaskQueue();
        CountDownLatch secondRan = new CountDownLatch(1);
        queue.offerTask(task(() -> { throw new IllegalStateException("settings fetch failed"); }));
        queue.offerTask(task(secondRan::countDown));
        assertTrue(secondRan.await(5, TimeUnit.SECONDS));
    }
}
