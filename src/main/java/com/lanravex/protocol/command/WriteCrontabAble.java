/*
 * Builds the frame that sets which control units have their schedule enabled, packing the status
 * flags into two bytes before the inherited address and checksum steps; setStatus replaces the
 * default array of CONTROL_UNIT_TOTAL false entries.
 */
package com.lanravex.protocol.command;

import android.util.Log;

import com.lanravex.util.Tools;

public class WriteCrontabAble extends CommandBase {
	boolean[] status = new boolean[CONTROL_UNIT_TOTAL];	
	
	public void setStatus(boolean[] status){
		this.status = status;
	}
	
	public byte[] getRawData(){
		byte[] rawData = {0x55,0x00,0x00,0x00,0x00,(byte)0xAA,0x01,0x07,0x33,
				0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x16};
		fillAddress(rawData);
		
		// entries 0-7 go into the low byte, entries 8 and up into the high byte
		String binStr_high = "";
		String binStr_low = "";
		// Within each byte the lower index is the more significant bit, so with sixteen entries
		// and only entry 8 true the high byte is 0x80; the high byte gets digits only when there
		// are at least nine entries.
		for ( int i=0; i<status.length; i++ ){
			if ( i > 7 ){
				binStr_high += status[i] ? "1" : "0";
			}else{
				binStr_low += status[i] ? "1" : "0";
			}
		}
		rawData[13] = (byte)Integer.valueOf(binStr_high, 2).intValue();
		rawData[14] = (byte)Integer.valueOf(binStr_low, 2).intValue();
		
		fillCRC(rawData);
		
		Log.d("---WriteCrontabAble Action---", Tools.BytesToHexStr(rawData, " ", 0));
		
		return rawData;
	}
	
	@Override
	protected void parseRawData(byte[] rawData) {
	}

}
