/*
 * Background task that sends one open or close command to several positions of the current device
 * at once. It reads the connection id, action, position list, delay and password from the first
 * parameter set. It builds a GroupAction addressed with the current device's code and passes it to
 * the protocol manager for that device's mode. Any exception gives FAILED with the connect_error
 * text.
 */
package com.lanravex.task;

import android.content.Context;

import com.lanravex.MyApplication;
import com.lanravex.protocol.Factory;
import com.lanravex.protocol.command.GroupAction;
import com.lanravex.radish.R;
import com.lanravex.task.framework.GenericTask;
import com.lanravex.task.framework.TaskParams;
import com.lanravex.task.framework.TaskResult;

/**
 * [设备点动]
 */
public class ExecGroupActionTask extends GenericTask {

    Context mContext = null;
    String mError = "";
    String mConnectionId = null;

    public ExecGroupActionTask(Context context) {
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
            int action = params[0].getInt("action");
            // "positions" must be stored as an Integer[]. Any other type fails the cast, and the
            // task returns FAILED.
            Integer[] positions = (Integer[]) params[0].get("positions");
            int delay = params[0].getInt("delay");
            String password = params[0].getString("password");

            // An action of 0 means Close, and any other value, such as 1 or 2, means Open.
            GroupAction cmd = new GroupAction(action == 0 ? GroupAction.ACTION.Close : GroupAction.ACTION.Open);
            cmd.setPositionList(positions);
            cmd.setDelay(delay);
            cmd.setPassword(password);
            cmd.setDeviceAddress(MyApplication.getInstance().getCurrentDevice().getCode());
            Factory.getManager(MyApplication.getInstance().getCurrentDevice().getMode())
                    .execGroupAction(connectionId, cmd);
        } catch (Exception e) {
            mError = mContext.getResources().getString(R.string.connect_error);
            return TaskResult.FAILED;
        }

        return TaskResult.OK;
    }
}
