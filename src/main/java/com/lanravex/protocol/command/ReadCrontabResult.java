package com.lanravex.protocol.command;

import android.util.Log;

import com.lanravex.util.Tools;

/**
 * 读取定时任务
 *
 */
public class ReadCrontabResult extends CommandBase
{
    private byte position = -1;
    private boolean[] week = new boolean[7];
    private String openTime;
    private String closeTime;

    public byte getPosition()
    {
        return position;
    }

    public boolean[] getWeek()
    {
        return week;
    }

    public String getOpenTime()
    {
        return openTime;
    }

    public String getCloseTime()
    {
        return closeTime;
    }

    @Override
    public void parseRawData(byte[] data)
    {
        if(data == null || data.length < 16) {
            return;
        }
        // Inverse of ReadCrontab, e.g. command 0x43 gives position 3.
        position = (byte) (data[8] - READ_TASK_BEGIN);
        // Byte 9 holds the seven day flags as WriteCrontab writes them: the first day in the most
        // significant of seven bits. The first character, the unused top bit, is never read.
        String str = Tools.byte2bits(data[9]);
        int j = 0;
        for(int i = 1; i < str.length(); i++) {
            week[j++] = str.charAt(i) != '0';
        }

        // The times are BCD, so %02x prints their digits, e.g. 0x23 prints "23", as the clock
        // reply does.
        openTime = String.format("%02x:%02x:%02x", data[10], data[11], data[12]);
        closeTime = String.format("%02x:%02x:%02x", data[13], data[14], data[15]);

        Log.d("----ReadCrontabResult----", String.format("%d, %s - %s", position, openTime, closeTime));
    }
}
