package com.oblavan.android_util.classes;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

public class DelayTaskTest {

    @Test
    public void threadEndsOnceTheRunIsDone() throws Exception {
        AtomicReference<Thread> worker = new AtomicReference<>();
        new DelayTask(() -> worker.set(Thread.currentThread()), 0).start();
        long deadline = System.currentTimeMillis() + 10000;
        while (worker.get() == null || worker.get().isAlive()) {
            assertTrue("thread still running", System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
    }
}
