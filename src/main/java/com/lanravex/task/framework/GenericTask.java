/*
 * Wraps AsyncTask so the background work runs in the subclass's _doInBackground, while the
 * lifecycle steps, which AsyncTask runs on the main thread, are forwarded to one optional
 * TaskListener. With no listener set, each step is simply dropped, and a listener set after a step
 * has run misses that step.
 */
package com.lanravex.task.framework;

import android.os.AsyncTask;

/**
 * An AsyncTask whose steps are reported to its listener; subclasses do their work in
 * _doInBackground.
 */
public abstract class GenericTask extends AsyncTask<TaskParams, Object, TaskResult> {
	private TaskListener mListener = null;

	public void setListener(TaskListener listener) {
		mListener = listener;
	}

	protected abstract TaskResult _doInBackground(TaskParams... params);

	@Override
	protected TaskResult doInBackground(TaskParams... params) {
		return _doInBackground(params);
	}

	@Override
	protected void onPreExecute() {
		if (mListener != null) mListener.onPreExecute(this);
	}

	@Override
	protected void onPostExecute(TaskResult result) {
		if (mListener != null) mListener.onPostExecute(this, result);
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		if (mListener != null) mListener.onProgressUpdate(this, values);
	}

	@Override
	protected void onCancelled() {
		if (mListener != null) mListener.onCancelled(this);
	}
}
