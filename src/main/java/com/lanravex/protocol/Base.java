/*
 * Shared receive side of the controller protocol: parse validates one received frame, builds the
 * matching result object and posts it as a Message to mHandler, which dispatches it to the
 * registered EventListener. Header bytes, trailer byte and checksum are checked in that order
 * before the control code is read, and each of those failures posts an error and throws
 * InvalidPacketException. Subclasses feed bytes into parse from their reader threads and post
 * their own ERROR or TIMEOUT messages to the same handler, so listener callbacks arrive on the
 * handler's thread.
 */
package com.lanravex.protocol;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lanravex.exception.InvalidPacketException;
import com.lanravex.protocol.command.CommandBase;
import com.lanravex.protocol.command.GroupActionResult;
import com.lanravex.protocol.command.ReadAllStatusResult;
import com.lanravex.protocol.command.ReadClockResult;
import com.lanravex.protocol.command.ReadCrontabAbleResult;
import com.lanravex.protocol.command.ReadCrontabResult;
import com.lanravex.protocol.command.SingleActionResult;
import com.lanravex.protocol.command.WriteClockResult;
import com.lanravex.util.Tools;

public abstract class Base implements Manager {
	
	/**
	 * One listener at a time; setting another replaces it, and with none set, handled messages are
	 * dropped.
	 */
	private EventListener mListener = null;
	
	/**
	 * 设置事件监听器，用于返回控制器返回结果
	 */
	public void setEventListener(EventListener listener) {
		mListener = listener;
	}
	
	/**
	 * 解析控制器发回的数据
	 * @param buffer 缓冲区地址
	 * @param size 缓冲区有效数据大小
	 */
	protected void parse(byte[] buffer, int size) throws InvalidPacketException {
		Log.d("---RECV---", Tools.BytesToHexStr(buffer, " ", 0));
		// what starts as the error key, so each rejection below posts an error before throwing.
		Message msg = new Message();
		msg.what = CommandBase.ERROR;	// 错误
		// Bytes 1 to 4, between the start flag and the address end flag, are the device address.
		if (buffer[0] != CommandBase.START_FLAG || buffer[5] != CommandBase.DEVICE_ADDRESS_END_FLAG) {
			// 无效的包头
			mHandler.sendMessage(msg);
			throw new InvalidPacketException();
		}
		
		// size marks the frame end, since the buffer can be longer than the frame that was read.
		if (buffer[size - 1] != CommandBase.END_FLAG) {
			// 无效的包尾
			mHandler.sendMessage(msg);
			throw new InvalidPacketException();
		}
		
		// 校验和
		byte checkSum = 0;
		// The byte sum wraps modulo 256, e.g. bytes summing to 300 leave 44, which must equal the
		// byte just before the trailer.
		for (int i = 0; i < (size - 2); i++) {
			checkSum += buffer[i];
		}
		
		checkSum %= 256;
		if (checkSum != buffer[size - 2]) {
			// 校验和错误
			mHandler.sendMessage(msg);
			throw new InvalidPacketException();
		}
		
		byte[] addr = new byte[] {buffer[1], buffer[2], buffer[3], buffer[4]};
		byte proDir = buffer[6];	// 传输方向
		byte proLen = buffer[7];	// 数据长度
		byte ctrlCmd = buffer[8];	// 控制码
		
		// Several control codes share one handler key: GROUP_CLOSE maps to GROUP_OPEN, the single
		// range to SINGLE_OPEN_BEGIN, and the timer range to READ_TASK_BEGIN.
		switch (ctrlCmd) {
		case CommandBase.READ_CLOCK:
			// Length 8 is a clock reading; any other length is taken as the reply to a clock
			// write.
			if (proLen == 8) {
				// 读实时时钟
				ReadClockResult result = new ReadClockResult();
				result.parseRawData(buffer);
				msg.what = CommandBase.READ_CLOCK;
				msg.obj = result;
			} else {
				// 写实时时钟
				msg.what = CommandBase.WRITE_CLOCK;
				msg.obj = new WriteClockResult();
			}
			break;
		case CommandBase.GROUP_OPEN:
		case CommandBase.GROUP_CLOSE:
			// These shape checks, like the length checks below, throw without posting, so the
			// listener hears nothing about such a frame.
			if (proDir != -125 || proLen != 3) {
				throw new InvalidPacketException();
			}
			
			GroupActionResult cmdGroupCtrl = new GroupActionResult();
			cmdGroupCtrl.parseRawData(buffer);
			
			msg.what = CommandBase.GROUP_OPEN;
			msg.obj = cmdGroupCtrl;
			break;
		case CommandBase.READ_CRONTAB_ABLE:
			ReadCrontabAbleResult cmdReadCrontabAble = new ReadCrontabAbleResult();
			cmdReadCrontabAble.parseRawData(buffer);
			
			msg.what = CommandBase.READ_CRONTAB_ABLE;
			msg.obj = cmdReadCrontabAble;
			break;
		case CommandBase.ALL_STATUS:
			if (proLen != 5) throw new InvalidPacketException();
			
			ReadAllStatusResult cmdReadAllStatus = new ReadAllStatusResult();
			cmdReadAllStatus.parseRawData(buffer);
			
			msg.what = CommandBase.ALL_STATUS;
			msg.obj = cmdReadAllStatus;
			break;
		case CommandBase.OUTPUT_STATUS:
			// Output status: a valid frame that no listener callback takes, so nothing is posted.
			if (proLen != 5) throw new InvalidPacketException();
			return;
		default:
			if ((ctrlCmd >= CommandBase.SINGLE_OPEN_BEGIN && ctrlCmd <= CommandBase.SINGLE_OPEN_END)
				|| (ctrlCmd >= CommandBase.SINGLE_CLOSE_BEGIN && ctrlCmd <= CommandBase.SINGLE_CLOSE_END)) {
				// 单个开关
				if (proDir != -125 || proLen != 3) {
					throw new InvalidPacketException();
				}
				
				SingleActionResult cmdSingleResult = new SingleActionResult();
				cmdSingleResult.parseRawData(buffer);
				
				msg.what = CommandBase.SINGLE_OPEN_BEGIN;
				msg.obj = cmdSingleResult;
			}
			else if (ctrlCmd >= CommandBase.READ_TASK_BEGIN && ctrlCmd <= CommandBase.READ_TASK_END) {
				// 读定时开关时间
				if (proDir != -125 || proLen != 8) {
					throw new InvalidPacketException();
				}
				
				ReadCrontabResult cmdReadCrontab = new ReadCrontabResult();
				cmdReadCrontab.parseRawData(buffer);
				
				msg.what = CommandBase.READ_TASK_BEGIN;
				msg.obj = cmdReadCrontab;
			}
			// A code in neither range gets here with what still ERROR, so it is posted as an
			// error.
			break;
		}
		
		// Posting only queues the result; the reader thread returns without waiting for the
		// callback.
		mHandler.sendMessage(msg);
	}
	
	/**
	 * The no-argument Handler binds to the looper of the thread that creates the manager, which
	 * must have one; callbacks run on that thread.
	 */
	protected Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			// The listener is read at dispatch time, not when the frame was parsed.
			if (mListener == null) return;
			
			switch (msg.what) {
			case CommandBase.READ_CLOCK:
				if (mListener != null) mListener.onReadClockFinished((ReadClockResult)msg.obj);
				break;
			case CommandBase.WRITE_CLOCK:
				if (mListener != null) mListener.onWriteClockFinished((WriteClockResult)msg.obj);
				break;
			case CommandBase.SINGLE_OPEN_BEGIN:
				if (mListener != null) mListener.onSingleResultFinished((SingleActionResult)msg.obj);
				break;
			case CommandBase.GROUP_OPEN:
				if (mListener != null) mListener.onGroupResultFinished((GroupActionResult)msg.obj);
				break;
			case CommandBase.ALL_STATUS:
				if (mListener != null) mListener.onReadAllStatusFinished((ReadAllStatusResult)msg.obj);
				break;
			case CommandBase.READ_CRONTAB_ABLE:
				if (mListener != null) mListener.onReadCrontabAbleFinished((ReadCrontabAbleResult)msg.obj);
				break;
			case CommandBase.READ_TASK_BEGIN:
				if (mListener != null) {
					ReadCrontabResult result = (ReadCrontabResult)msg.obj;
					// A timer whose open and close times are both "00:00:00" is not reported.
					if (result.getOpenTime().contentEquals("00:00:00") && result.getCloseTime().contentEquals("00:00:00")) break;
					
					mListener.onReadCrontabResultFinished(result);
				}
				break;
			case CommandBase.ERROR:	// 错误
				if (mListener != null) mListener.onError();
				break;
			case CommandBase.TIMEOUT:	// 超时
				// Posted by the reader threads when a read times out with requests outstanding.
				if (mListener != null) mListener.onTimeout();
				break;
			default:
				break;
			}
		}
	};
}
