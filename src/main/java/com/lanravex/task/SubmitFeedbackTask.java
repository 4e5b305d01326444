/*
 * Background task that sends a FeedbackInfo object, passed as the "data" parameter, to the server
 * API. Any exception, including a failed cast of that parameter, gives FAILED and keeps the
 * exception's message for getErrorMessage.
 */
package com.lanravex.task;

import android.content.Context;

import com.lanravex.entity.FeedbackInfo;
import com.lanravex.task.framework.GenericTask;
import com.lanravex.task.framework.TaskParams;
import com.lanravex.task.framework.TaskResult;

/**
 * [提交用户反馈]
 *
 *
 */
public class SubmitFeedbackTask extends GenericTask {

    Context mContext = null;
    String mError = "";

    public SubmitFeedbackTask(Context context) {
        mContext = context;
    }

    public String getErrorMessage() {
        return mError;
    }

    @Override
    protected TaskResult _doInBackground(TaskParams... params) {
        try {
            FeedbackInfo info = (FeedbackInfo) params[0].get("data");

            com.lanravex.api.System api = new com.lanravex.api.System();
            api.submitFeedback(info);
        } catch (Exception e) {
            mError = e.getMessage();
            return TaskResult.FAILED;
        }

        return TaskResult.OK;
    }
}
