package androidx.work.impl.utils.s;

import androidx.annotation.RestrictTo;
import androidx.work.impl.utils.SerialExecutor;

import java.util.concurrent.Executor;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface TaskExecutor {

    /**
     * Executor whose execute() only forwards each command to postToMainThread(), so work handed to it runs on the
     * main thread.
     */
    Executor getMainThreadExecutor();

    /**
     * Runs r on the wrapped background executor handed to the constructor.
     */
    void executeOnBackgroundThread(Runnable r);

    // 向主线程发送一个runnable
    void postToMainThread(Runnable runnable);

    SerialExecutor getBackgroundExecutor();
}
