/*
 * Background task that asks the server API for the latest version record and keeps it for getData.
 * A null record or any exception gives FAILED. Only an exception sets the error message, so after
 * a null record getErrorMessage returns the empty string.
 */
package com.lanravex.task;

import android.content.Context;

import com.lanravex.entity.VersionInfo;
import com.lanravex.task.framework.GenericTask;
import com.lanravex.task.framework.TaskParams;
import com.lanravex.task.framework.TaskResult;

/**
 * [获取最新版本信息]
 * 
 */
public class FetchLastVersionTask extends GenericTask {

	Context mContext = null;
	String mError = "";
	VersionInfo info =null;

	public FetchLastVersionTask(Context context) {
		mContext = context;
	}

	public String getErrorMessage() {
		return mError;
	}

	public VersionInfo getData(){
		return info;
	}
	@Override
	protected TaskResult _doInBackground(TaskParams... params) {
		try {
			com.lanravex.api.System api = new com.lanravex.api.System();
			info = api.fetchLastVersion();
			if( info==null ){
				return TaskResult.FAILED;
			}
		} catch (Exception e) {
			mError = e.getMessage();
			return TaskResult.FAILED;
		}

		return TaskResult.OK;
	}
}
