package com.lanravex.task.framework;

/**
 * A TaskListener that does nothing, for listeners that override only some steps.
 */
public class TaskAdapter implements TaskListener {
	public void onPreExecute(GenericTask task) {}
	public void onPostExecute(GenericTask task, TaskResult result) {}
	public void onProgressUpdate(GenericTask task, Object... param) {}
	public void onCancelled(GenericTask task) {}
}
