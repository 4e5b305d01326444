/*
 * Background task that asks the device for its clock over the given connection, using the protocol
 * manager for the current device's mode. It stores no clock value itself and reports only OK or
 * FAILED, with the connect_error text on any exception.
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
 * [读取设备时钟]
 */
public class ReadClockTask extends GenericTask {

    Context mContext = null;
    String mError = "";
    String mConnectionId = null;

    public ReadClockTask(Context context) {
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
            // "connection_id" is the only parameter this task reads.
            String connectionId = params[0].getString("connection_id");
            Factory.getManager(MyApplication.getInstance().getCurrentDevice().getMode()).readClock(connectionId);
        } catch (Exception e) {
            mError = mContext.getResources().getString(R.string.connect_error);
            return TaskResult.FAILED;
        }

        return TaskResult.OK;
    }
}
