/*
 * Background task that writes a new address to a device over an open connection. Unlike the tasks
 * that use the current device, it picks the protocol manager from its own "mode" parameter. Any
 * exception gives FAILED with the connect_error text.
 */
package com.lanravex.task;

import android.content.Context;

import com.lanravex.protocol.Factory;
import com.lanravex.radish.R;
import com.lanravex.task.framework.GenericTask;
import com.lanravex.task.framework.TaskParams;
import com.lanravex.task.framework.TaskResult;

/**
 * [设置本机ID]
 */
public class WriteAddressTask extends GenericTask {

    Context mContext = null;
    String mError = "";
    String mConnectionId = null;

    public WriteAddressTask(Context context) {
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
            // Three values are required: mode, connection_id and address.
            int mode = params[0].getInt("mode");
            String connectionId = params[0].getString("connection_id");
            String address = params[0].getString("address");
            Factory.getManager(mode).writeAddress(connectionId, address);
        } catch (Exception e) {
            mError = mContext.getResources().getString(R.string.connect_error);
            return TaskResult.FAILED;
        }

        return TaskResult.OK;
    }
}
