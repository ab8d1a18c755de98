package com.welbera.vi218saidl;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Test helper: collects what the service reports, as "kind: message". */
public class Callbacks extends InteractionCallback.Stub {
    private final BlockingQueue<String> messages = new LinkedBlockingQueue<>();

    @Override
    public void onSuccess(String s) {
        messages.add("onSuccess: " + s);
    }

    @Override
    public void onFaile(String s) {
        messages.add("onFaile: " + s);
    }

    @Override
    public void tipAction(String s) {
        messages.add("tipAction: " + s);
    }

    @Override
    public void swipeAction(String s) {
        messages.add("swipeAction: " + s);
    }

    @Override
    public void progress(String s) {
        messages.add("progress: " + s);
    }

    /** The next message, or null after the given seconds without one. */
    public String poll(int seconds) throws InterruptedException {
        return messages.poll(seconds, TimeUnit.SECONDS);
    }

    /** The next message; fails after 20 s without one. */
    public String next() throws InterruptedException {
        String message = poll(20);
        if (message == null) {
            throw new AssertionError("no callback");
        }
        return message;
    }
}
