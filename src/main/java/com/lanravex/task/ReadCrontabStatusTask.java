/*
 * Background task that asks the current device, through the protocol manager for its mode, whether
 * its timer settings are enabled. It reads the connection id from the first parameter set and
 * reports only OK or FAILED. Any exception, from reading parameters or from the device call, gives
 * the connect_error text.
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
 * [读取定时设置是否生效]
 */
public class ReadCrontabStatusTask extends GenericTask {

    Context mContext = null;
    String mError = "";
    String mConnectionId = null;

    public ReadCrontabStatusTask(Context context) {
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
            params[0].getString("password");
            Factory.getManager(MyApplication.getInstance().getCurrentDevice().getMode()).readCrontabAble(connectionId);
        } catch (Exception e) {
            mError = mContext.getResources().getString(R.string.connect_error);
            return TaskResult.FAILED;
        }

        return TaskResult.OK;
    }
}
