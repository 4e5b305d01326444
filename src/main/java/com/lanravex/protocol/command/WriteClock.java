package com.lanravex.protocol.command;

import android.text.format.Time;
import android.util.Log;

import com.lanravex.util.Tools;

public class WriteClock extends CommandBase
{
    public byte[] getRawData()
    {
        // 22-byte frame. The time goes into indexes 13–19, the checksum into 20 and the end flag
        // into 21.
        byte[] buff = { 0x55, 0, 0, 0, 0, (byte) 0xAA, 0x01, 0x0C, 0x05, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x16};
        fillAddress(buff);

        // The phone's local time in its current zone, read when the frame is built.
        Time today = new Time(Time.getCurrentTimezone());
        today.setToNow();

        // 要转为十六进制
        buff[13] = Byte.parseByte(String.valueOf(today.year).substring(2, 4), 16);
        // Decimal digits parsed as hex give BCD, e.g. minute 45 becomes 0x45. For the year, only
        // the last two digits are kept. Time.month counts from 0.
        buff[14] = Byte.parseByte(String.valueOf(today.month + 1), 16);
        buff[15] = Byte.parseByte(String.valueOf(today.monthDay), 16);
        buff[16] = Byte.parseByte(String.valueOf(today.weekDay), 16);
        buff[17] = Byte.parseByte(String.valueOf(today.hour), 16);
        buff[18] = Byte.parseByte(String.valueOf(today.minute), 16);
        buff[19] = Byte.parseByte(String.valueOf(today.second), 16);

        fillCRC(buff);

        Log.d("---WriteClock Action---", Tools.BytesToHexStr(buff, " ", 0));
        return buff;
    }

    @Override
    protected void parseRawData(byte[] value)
    {

    }
}
