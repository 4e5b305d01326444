/*
 * Builds the 11-byte request asking which points have their timers enabled, with READ_CRONTAB_ABLE
 * (0x33) at byte 8.
 */
package com.lanravex.protocol.command;

import android.util.Log;

import com.lanravex.util.Tools;

/**
 * 读取定时器是否启用
 */
public class ReadCrontabAble extends CommandBase
{
    // 各点是否启用
    boolean[] status = new boolean[CONTROL_UNIT_TOTAL];

    public void setStatus(boolean[] stat)
    {
        status = stat;
    }

    public byte[] getRawData()
    {
        byte[] buff = { 0x55,0,0,0,0, (byte) 0xAA, 0x00, 0x01, 0x33, 0x00, 0x16};
        fillAddress(buff);
        // fillCRC runs after fillAddress because the checksum covers the address bytes.
        fillCRC(buff);

        Log.d("---ReadCrontabAble Action---", Tools.BytesToHexStr(buff, " ", 0));
        return buff;
    }

    @Override
    protected void parseRawData(byte[] value)
    {

    }
}
