package com.oblavan.android_util.classes;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

/**
 * Runs code on the main thread and waits for it, so calls made one after another from any thread
 * take effect in that order.
 */
public class SyncHandler {

    /**
     * Runs the runnable on the main thread and returns only after it has run. On the main thread
     * it runs directly, so a call from there cannot wait on itself. From another thread the caller
     * blocks until the main thread has run it, also when it throws there.
     */
    public static void mainThreadHandler(final Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
            return;
        }

        final CountDownLatch done = new CountDownLatch(1);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } finally {
                    done.countDown();
                }
            }
        });

        // An interrupt does not end the wait early, because callers count on the runnable having
        // run. The interrupt is kept for the caller to see.
        boolean interrupted = false;
        while (true) {
            try {
                done.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
