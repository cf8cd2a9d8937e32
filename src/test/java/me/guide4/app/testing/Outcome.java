/*
 * Collects a task's reported result or failure in volatile fields, and await() polls its done flag
 * through TestHost.waitFor so the main looper keeps running while the test waits.
 */
package me.guide4.app.testing;

import java.util.List;

import me.guide4.app.model.rest.RequestError;
import me.guide4.app.task.listener.AsyncTaskResultListener;

/** A task listener that keeps the outcome, for tests to wait on. */
public class Outcome<T> implements AsyncTaskResultListener<T> {

    /**
     * Set last in both callbacks; as a volatile write it makes the fields written before it
     * visible to the thread that sees done become true.
     */
    public volatile boolean done;
    public volatile T result;
    public volatile int status;
    public volatile List<RequestError> errors;
    public volatile Exception error;

    @Override
    public void onAsyncTaskSuccess(T result) {
        this.result = result;
        done = true;
    }

    @Override
    public void onAsyncTaskFailure(Exception e, int statusCode, List<RequestError> requestErrors) {
        error = e;
        status = statusCode;
        errors = requestErrors;
        done = true;
    }

    /** Waits (running the main looper) until the task reported; false on time-out. */
    public boolean await() {
        return TestHost.waitFor(new TestHost.Condition() {
            public boolean holds() {
                return done;
            }
        }, 20000);
    }
}
