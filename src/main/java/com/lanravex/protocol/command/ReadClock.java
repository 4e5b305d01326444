/*
 * Builds the 11-byte request that asks the device for its clock, with READ_CLOCK at byte 8,
 * addressed and checksummed like the other reads.
 */
package com.lanravex.protocol.command;

import android.util.Log;

import com.lanravex.util.Tools;

public class ReadClock extends CommandBase
{
    // 点位
    private byte position = -1;

    public void setPosition(byte p)
    {
        position = p;
    }

    public byte getPosition()
    {
        return position;
    }

    public byte[] getRawData()
    {
        byte[] buff = {0x55, 0, 0, 0, 0, (byte) 0xAA, 0x00, 0x01, 0x05, 0x00, 0x16};
        fillAddress(buff);
        // The checksum comes last because it covers the address bytes and byte 8.
        fillCRC(buff);

        Log.d("---ReadClock Action---", Tools.BytesToHexStr(buff, " ", 0));
        return buff;
    }

    @Override
    protected void parseRawData(byte[] value)
    {
    }
}
