package com.quickblox.module.chat.utils;

import android.os.Bundle;

import java.util.concurrent.Executor;

/**
 * A piece of work handed to the given executor as soon as it is created. The request parameters
 * are not kept (the tasks here get none).
 */
public abstract class ThreadTask {

    public ThreadTask(Bundle requestParams, Executor executor) {
        // The work is queued from inside the constructor, so creating a task is enough to run it.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                performInAsync();
            }
        });
    }

    public abstract void performInAsync();
}
