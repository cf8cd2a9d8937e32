/*
 * Receives a task's outcome: either its typed result, or the failure with status code and request
 * errors.
 */
package me.guide4.app.task.listener;

import java.util.List;

import me.guide4.app.model.rest.RequestError;

public interface AsyncTaskResultListener<Result> {

    public void onAsyncTaskSuccess(Result result);

    public void onAsyncTaskFailure(Exception e, int statusCode, List<RequestError> requestErrors);

}
