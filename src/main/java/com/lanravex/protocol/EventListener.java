/*
 * Callbacks that Base's handler makes for parsed controller replies and for errors and timeouts;
 * each runs on the handler's thread with the matching result object.
 */
package com.lanravex.protocol;

import com.lanravex.protocol.command.GroupActionResult;
import com.lanravex.protocol.command.ReadAllStatusResult;
import com.lanravex.protocol.command.ReadClockResult;
import com.lanravex.protocol.command.ReadCrontabAbleResult;
import com.lanravex.protocol.command.ReadCrontabResult;
import com.lanravex.protocol.command.SingleActionResult;
import com.lanravex.protocol.command.WriteClockResult;

public interface EventListener {
	public void onError();
	/**
	 * Raised when a socket read times out while sent requests still await replies.
	 */
	public void onTimeout();
	public void onSingleResultFinished(SingleActionResult result);
	public void onGroupResultFinished(GroupActionResult result);
	/**
	 * Skipped for a timer whose open and close times are both 00:00:00.
	 */
	public void onReadCrontabResultFinished(ReadCrontabResult result);
	public void onWriteClockFinished(WriteClockResult result);
	public void onReadClockFinished(ReadClockResult result);
	public void onReadAllStatusFinished(ReadAllStatusResult result);
	public void onReadCrontabAbleFinished(ReadCrontabAbleResult result);
}
