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
        position = (byte) (data[8] - 0x40);
        String str = Tools.byte2bits(data[10]);
        int j = 0;
        // The loop stops at i > 0, so seven flags come from the last seven characters and the
        // first character is never read.
        for(int i = str.length()-1; i > 0; i--) {
            week[j++] = str.charAt(i) != '0';
        }

        // %02d prints each raw byte in decimal, e.g. 0x17 prints "23". The clock reply prints BCD
        // with %x instead.
        openTime = String.format("%02d:%02d:%02d", data[10], data[11], data[12]);
        closeTime = String.format("%02d:%02d:%02d", data[13], data[14], data[15]);

        Log.d("----ReadCrontabResult----", String.format("%d, %s - %s", position, openTime, closeTime));
    }
}
