package app.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class QueueTaskTest {

    // The future is done before its listeners are posted to the main thread, so this waits for what
    // the test reads, not for the future.
    private static void idleMainUntil(BooleanSupplier until) throws InterruptedException {
        for (int i = 0; i < 500 && !until.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void runsInBackgroundOnItsQueueAndReportsOnTheMainThread() throws Exception {
        List<String> calls = new ArrayList<>();
        AtomicReference<String> workerThread = new AtomicReference<>();
        QueueTask<Integer, Void, Integer> task = new QueueTask<Integer, Void, Integer>("QueueTaskTest") {
            @Override
            protected void onPreExecute() {
                calls.add("pre:" + (Looper.myLooper() == Looper.getMainLooper()));
            }

            @Override
            protected Integer doInBackground(Integer... params) {
                workerThread.set(Thread.currentThread().getName());
                return params[0] + params[1];
            }

            @Override
            protected void onPostExecute(Integer result) {
                calls.add("post:" + result + ":" + (Looper.myLooper() == Looper.getMainLooper()));
            }
        };

        TaskFuture<Integer> future = task.execute(2, 3);
        idleMainUntil(() -> calls.size() == 2);

        assertEquals(Integer.valueOf(5), future.get());
        assertEquals("Q-QueueTaskTest", workerThread.get());
        assertEquals(List.of("pre:true", "post:5:true"), calls);
    }

    @Test
    public void aTypedTaskExecutedWithNullParamsGetsNull() throws Exception {
        QueueTask<Integer, Void, Integer> task = new QueueTask<Integer, Void, Integer>("QueueTaskTest") {
            @Override
            protected Integer doInBackground(Integer... params) {
                return params == null ? -1 : params.length;
            }
        };

        TaskFuture<Integer> future = task.execute((Integer[]) null);
        idleMainUntil(future::isDone);

        assertEquals(Integer.valueOf(-1), future.get());
    }

    @Test
    public void failureOfAQueuedCallableReachesTheFailureListener() throws Exception {
        AtomicReference<Exception> failure = new AtomicReference<>();
        TaskFuture<String> future = DefaultTaskQueue.submitCallable(() -> {
            throw new IllegalStateException("boom");
        });
        future.addListener(new TaskCallback<String>() {
            @Override
            public void onSuccess(String result) {
                failure.set(null);
            }

            @Override
            public void onFailure(Exception e) {
                failure.set(e);
            }
        });
        idleMainUntil(() -> failure.get() != null);
        assertTrue(failure.get() instanceof IllegalStateException);
    }
}
