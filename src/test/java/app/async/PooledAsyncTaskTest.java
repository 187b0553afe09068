package app.async;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PooledAsyncTaskTest {

    @Test
    public void executeRunsPooledTasksOneAtATime() throws Exception {
        CountDownLatch secondStarted = new CountDownLatch(1);
        PooledAsyncTask<String, Boolean> first = new PooledAsyncTask<String, Boolean>() {
            @Override
            protected Boolean doInBackground(String... params) {
                try {
                    return secondStarted.await(500, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    return true;
                }
            }
        };
        PooledAsyncTask<String, Boolean> second = new PooledAsyncTask<String, Boolean>() {
            @Override
            protected Boolean doInBackground(String... params) {
                secondStarted.countDown();
                return true;
            }
        };

        first.execute("a");
        second.execute("b");
        // onPreExecute and onPostExecute are posted to the main looper, which runs only when idled here
        long deadline = System.currentTimeMillis() + 5000;
        while (!(first.isFinished() && second.isFinished()) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertFalse(first.getResultWithTimeout(1, TimeUnit.SECONDS));
    }
}
