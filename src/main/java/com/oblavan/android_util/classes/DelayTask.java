package com.oblavan.android_util.classes;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs the runnable once, delay milliseconds after start(). Calling start() again restarts the
 * countdown.
 */
public class DelayTask {
    private ScheduledExecutorService scheduledExecutorService;
    private ScheduledFuture<?> futureTask;
    private Runnable runnable;
    private long delay;

    public DelayTask(Runnable runnable, long delay){
        this.runnable = runnable;
        this.delay = delay;
        // A single thread, so runs never overlap even when a cancelled run is still executing.
        // It ends once idle, so a task that is no longer used leaves no thread behind.
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
        executor.setKeepAliveTime(1, TimeUnit.SECONDS);
        executor.allowCoreThreadTimeOut(true);
        this.scheduledExecutorService = executor;
    }

    public void start(){
        if(futureTask != null){
            // false lets a run that has already begun finish. Only a pending run is dropped.
            futureTask.cancel(false);
        }

        futureTask = scheduledExecutorService.schedule(runnable, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Returns true when a pending run was dropped, false when the run has already begun or ended.
     */
    public boolean cancel(){
        return futureTask != null && futureTask.cancel(false);
    }
}
