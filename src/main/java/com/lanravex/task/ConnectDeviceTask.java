/*
 * Background task that opens a connection to a device host through the protocol manager chosen by
 * the mode parameter. It keeps the returned connection id, which the caller reads with
 * getConnectionId after an OK result. Any exception gives FAILED with the localized connect_error
 * text, and the exception's own message is dropped.
 */
package com.lanravex.task;

import android.content.Context;

import com.lanravex.protocol.Factory;
import com.lanravex.radish.R;
import com.lanravex.task.framework.GenericTask;
import com.lanravex.task.framework.TaskParams;
import com.lanravex.task.framework.TaskResult;

/**
 * [连接设备]
 *
 *
 */
public class ConnectDeviceTask extends GenericTask {

    Context mContext = null;
    String mError = "";
    String mConnectionId = null;

    public ConnectDeviceTask(Context context) {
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
            // params[0] must carry mode, host, port, local_port and password. An exception while
            // reading them or while connecting ends in FAILED.
            int mode = params[0].getInt("mode");
            String host = params[0].getString("host");
            int port = params[0].getInt("port");
            int localPort = params[0].getInt("local_port");
            String password = params[0].getString("password");

            mConnectionId = Factory.getManager(mode).connectHost(host, port, password, localPort);
        } catch (Exception e) {
            mError = mContext.getResources().getString(R.string.connect_error);
            return TaskResult.FAILED;
        }

        return TaskResult.OK;
    }
}
