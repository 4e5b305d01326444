/*
 * Background task that tells the current device to set its clock over the given connection,
 * through the protocol manager for its mode. No time value is passed from here, so writeClock
 * decides what time is written. Any exception gives FAILED with the connect_error text.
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
 * [写入设备时间]
 */
public class WriteClockTask extends GenericTask {

    Context mContext = null;
    String mError = "";
    String mConnectionId = null;

    public WriteClockTask(Context context) {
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
            // The manager comes from the application-wide current device, so a device must be
            // selected first. An exception there is also reported as connect_error.
            Factory.getManager(MyApplication.getInstance().getCurrentDevice().getMode()).writeClock(connectionId);
        } catch (Exception e) {
            mError = mContext.getResources().getString(R.string.connect_error);
            return TaskResult.FAILED;
        }

        return TaskResult.OK;
    }
}
