package com.lanravex.task.framework;

/**
 * Told of each step of a GenericTask.
 */
public interface TaskListener {
	void onPreExecute(GenericTask task);
	void onPostExecute(GenericTask task, TaskResult result);
	void onProgressUpdate(GenericTask task, Object... param);
	void onCancelled(GenericTask task);
}
