package androidx.work.impl.utils.s;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.RestrictTo;
import androidx.annotation.NonNull;
import androidx.work.impl.utils.SerialExecutor;

import java.util.concurrent.Executor;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class WorkManagerTaskExecutor implements TaskExecutor {

    /**
     * Bound to the main looper, so every post from postToMainThread() runs on the main thread whatever thread
     * calls it.
     */
    private final Handler mMainThreadHandler;

    private final Executor mMainThreadExecutor;

    private final  SerialExecutor mBackgroundExecutor;

    public WorkManagerTaskExecutor(@NonNull Executor backgroundExecutor) {
        // 创建handler，接收主线程Looper中的消息
        mMainThreadHandler = new Handler(Looper.getMainLooper());
        // Adapter that turns postToMainThread() into an Executor; nothing runs inline on the calling thread.
        mMainThreadExecutor = new Executor() {

            @Override// 向主线程发送一个runnable
            public void execute(@NonNull Runnable command) {
                WorkManagerTaskExecutor.this.postToMainThread(command);
            }
        };
        // Background work goes through this wrapper around the caller's executor; getBackgroundExecutor() hands out
        // the same instance.
        mBackgroundExecutor = new SerialExecutor(backgroundExecutor);
    }

    @Override
    public Executor getMainThreadExecutor() {
        return mMainThreadExecutor;
    }

    @Override
    public void executeOnBackgroundThread(Runnable r) {
        mBackgroundExecutor.execute(r);
    }

    @Override// 发往主线程
    public void postToMainThread(Runnable runnable) {
        mMainThreadHandler.post(runnable);
    }

    @Override
    @NonNull
    public SerialExecutor getBackgroundExecutor() {
        return mBackgroundExecutor;
    }
}
