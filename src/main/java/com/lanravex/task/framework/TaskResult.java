/*
 * The two outcomes a GenericTask hands its listener when it finishes.
 */
package com.lanravex.task.framework;

public enum TaskResult {
	OK, FAILED
}
