/*
 * Background task that sends an open or close command for one position of the current device. It
 * reads the connection id, requested action, position, delay and password from the first parameter
 * set. The command is addressed with the current device's code and sent through the protocol
 * manager for its mode. Any exception gives FAILED with the connect_error text.
 */
package com.lanravex.task;

import android.content.Context;

import com.lanravex.MyApplication;
import com.lanravex.protocol.Factory;
import com.lanravex.protocol.command.SingleAction;
import com.lanravex.radish.R;
import com.lanravex.task.framework.GenericTask;
import com.lanravex.task.framework.TaskParams;
import com.lanravex.task.framework.TaskResult;

/**
 * [设备点动]
 */
public class ExecSingleActionTask extends GenericTask {

    Context mContext = null;
    String mError = "";
    String mConnectionId = null;

    public ExecSingleActionTask(Context context) {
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
            // Here the action is a boolean, unlike the int used by ExecGroupActionTask.
            boolean action = params[0].getBoolean("action");
            int position = params[0].getInt("position");
            int delay = params[0].getInt("delay");
            String password = params[0].getString("password");

            // A delayed action is always sent as Close
            SingleAction.ACTION cmd_action = action && delay <= 0 ? SingleAction.ACTION.Open : SingleAction.ACTION.Close;
            SingleAction cmd = new SingleAction(cmd_action);
            // The delay is passed on unchanged. With action true and delay 5 the device gets Close
            // with delay 5; with delay 0 it gets Open with delay 0.
            cmd.setDelay(delay);
            cmd.setPosition(position);
            cmd.setPassword(password);
            cmd.setDeviceAddress(MyApplication.getInstance().getCurrentDevice().getCode());
            Factory.getManager(MyApplication.getInstance().getCurrentDevice().getMode())
                    .execSingleAction(connectionId, cmd);
        } catch (Exception e) {
            mError = mContext.getResources().getString(R.string.connect_error);
            return TaskResult.FAILED;
        }

        return TaskResult.OK;
    }
}
