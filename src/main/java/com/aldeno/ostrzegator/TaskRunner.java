/*
 * Runs each submitted Callable on one background thread, so tasks queue and run one at a time in
 * submission order. The result, or the exception thrown, is then posted to the main thread through
 * a Handler bound to the main Looper. The task id is passed back so one listener can tell several
 * tasks apart.
 */
package com.aldeno.ostrzegator;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
  Class to launch threads more easier.
*/
class TaskRunner<T>
{
  /**
   * A single worker per runner, so tasks sent to the same instance never overlap.
   */
  private final Executor executor = Executors.newSingleThreadExecutor();
  private final Handler handler = new Handler(Looper.getMainLooper());

  public void executeAsync(int taskId,  Callable<T> callable,  TaskFinishedListener<T> taskFinishedListener,  int initialSleep)
  {
    this.executor.execute(() -> {
      try {
        if(initialSleep > 0)
          Tools.sleep(initialSleep);
        final T result = callable.call();
        if(taskFinishedListener != null)
          this.handler.post(() -> { taskFinishedListener.callback_onTaskFinished(taskId, result, null); });
      } catch(Exception e) {
        // Anything thrown in the try block, from the wait or from the callable, reaches the
        // listener with a null result; with no listener it is dropped.
        if(taskFinishedListener != null)
          this.handler.post(() -> { taskFinishedListener.callback_onTaskFinished(taskId, null, e); });
      }
    });
  }

  @FunctionalInterface
  public interface TaskFinishedListener<T>
  {
    void callback_onTaskFinished(int taskId, T result, Exception e);
  }
}
