/*
 * Sends runnables down one of two paths. a() and c() post them to a Handler on the main Looper.
 * b() runs them through a SerialExecutor wrapped around the executor passed to the constructor,
 * and d() hands out that same SerialExecutor.
 */
package androidx.work.impl.utils.s;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.RestrictTo;
import androidx.annotation.NonNull;
import androidx.work.impl.utils.SerialExecutor;

import java.util.concurrent.Executor;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class b implements a {

    private final Handler b;

    private final Executor c;

    private final  SerialExecutor a;

    public b(@NonNull Executor _executor) {
        // 创建handler，接收主线程Looper中的消息
        b = new Handler(Looper.getMainLooper());
        // Delegates to c() so that all main-thread posting goes through one method.
        c = new Executor() {

            @Override// 向主线程发送一个runnable
            public void execute(@NonNull Runnable command) {
                b.this.c(command);
            }
        };
        a = new SerialExecutor(_executor);
    }

    @Override
    public Executor a() {
        return c;
    }

    @Override
    public void b(Runnable r) {
        a.execute(r);
    }

    @Override// 发往主线程
    public void c(Runnable _runnable) {
        b.post(_runnable);
    }

    @Override
    @NonNull
    public SerialExecutor d() {
        return a;
    }
}
