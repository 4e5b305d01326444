/*
 * Background task that reads the timer settings of one position on the current device. It takes
 * the connection id, position and password from the first parameter set and calls readCrontab on
 * the protocol manager for the device's mode. It reports OK or FAILED, with the connect_error text
 * on any exception.
 */
package com.lanravex.task;

import android.content.Context;

import com.lanravex.MyApplication;
import com.lanravex.protocol.Factory;
import com.lanravex.radish.R;
import com.lanravex.task.framework.GenericTask;
import com.lanravex.task.framework.TaskParams;
import com.lanravex.task.framework.TaskResult;

/**
 * [读取定时设置]
 */
public class ReadCrontabTask extends GenericTask {

    Context mContext = null;
    String mError = "";
    String mConnectionId = null;

    public ReadCrontabTask(Context context) {
        mContext = context;
    }

    public String getErrorMessage() {
        return mError;
    }

    public String getConnectionId() {
        return mConnectionId;
    }

    @Override
    protected TaskResult _doInBackground(TaskParams... params) {
        try {
            String connectionId = params[0].getString("connection_id");
            int position = params[0].getInt("position");
            String password = params[0].getString("password");

            // The position is narrowed to a byte, so values above 127 wrap to negative; for
            // example, 200 becomes -56.
            Factory.getManager(MyApplication.getInstance().getCurrentDevice().getMode())
                    .readCrontab(connectionId, (byte) position, password);
        } catch (Exception e) {
            mError = mContext.getResources().getString(R.string.connect_error);
            return TaskResult.FAILED;
        }

        return TaskResult.OK;
    }
}
