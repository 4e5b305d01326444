/*
 * Builds a fixed-length frame that writes one schedule entry. The template is rebuilt on each
 * call. The inherited fillAddress stamps the target, and the slot, weekday mask and open and close
 * times are then set from the CrontabInfo. fillCRC runs only after every other byte is set.
 * setCrontabData must be called first, because with no entry set getRawData throws
 * NullPointerException.
 */
package com.lanravex.protocol.command;

import android.util.Log;

import com.lanravex.entity.CrontabInfo;
import com.lanravex.util.Tools;

public class WriteCrontab extends CommandBase {
	CrontabInfo crontab = null;
	
	public void setCrontabData(CrontabInfo crontab){
		this.crontab = crontab;
	}
	
	public byte[] getRawData() {
		byte[] rawData = {0x55,0x00,0x00,0x00,0x00,(byte)0xAA,0x01,0x0C,0x00,0x00,
				0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x16};
		fillAddress(rawData);
		
		// Byte 8 carries READ_TASK_BEGIN plus the slot position, so position 3 gives 0x43.
		rawData[8] = (byte)(READ_TASK_BEGIN + crontab.getPosition());
		
		String binStr = "";
		// Each weekday flag becomes one binary digit, with the first entry as the most significant
		// bit; the flags true,false,false,false,false,false,true give "1000001", which is stored
		// as 0x41.
		for ( int i=0; i<crontab.getWeek().length; i++ ){
			binStr += crontab.getWeek()[i] ? "1" : "0";
		}
		rawData[13] = (byte)Integer.valueOf(binStr, 2).intValue();
		
		// Each time needs three colon-separated fields, as in "08:30:00"; the "30" is parsed as
		// hex, so byte 15 holds 0x30.
		String[] startTimes = crontab.getOpenTime().split(":");
		String[] endTimes = crontab.getCloseTime().split(":");
		
		// time fields are sent as BCD: the decimal digits are read as hex
		rawData[14] = (byte)Integer.parseInt(startTimes[0], 16);
		rawData[15] = (byte)Integer.parseInt(startTimes[1], 16);
		rawData[16] = (byte)Integer.parseInt(startTimes[2], 16);
		
		rawData[17] = (byte)Integer.parseInt(endTimes[0], 16);
		rawData[18] = (byte)Integer.parseInt(endTimes[1], 16);
		rawData[19] = (byte)Integer.parseInt(endTimes[2], 16);
		
		fillCRC(rawData);
		Log.d("---WriteCrontab Action---", Tools.BytesToHexStr(rawData, " ", 0));
		return rawData;
	}

	@Override
	protected void parseRawData(byte[] rawData) {
	}

}
