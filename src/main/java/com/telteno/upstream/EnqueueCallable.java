/*
 * Executor task that passes one event to the implementation's queue; through addCallable it runs
 * on the single executor thread after the tasks submitted before it.
 */
package com.telteno.upstream;

import java.util.concurrent.Callable;

import org.json.JSONObject;

class EnqueueCallable implements Callable<Object> {

    private UpstreamImplementation implementation;
    private JSONObject event;

    EnqueueCallable(UpstreamImplementation implementation, JSONObject event) {
        this.implementation = implementation;
        this.event = event;
    }

    @Override
    public Object call() {
        implementation.queue.enqueue(event);
        return null;
    }
}
