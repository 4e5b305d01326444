/*
 * Builds the 19-byte frame that assigns a new device address. Bytes 1 to 5 are fixed at 0xAA
 * instead of going through fillAddress, so the frame is the same whatever the current device or
 * the root-address setting.
 */
package com.lanravex.protocol.command;

import android.util.Log;

import com.lanravex.util.Tools;

public class WriteAddress extends CommandBase
{
    String address = null;
    public void setAddress(String addr)
    {
        address = addr;
    }

    public byte[] getRawData()
    {
        // WRITE_ADDRESS sits at byte 8. The new address goes into bytes 13 to 16, first hex pair
        // first, and characters after the eighth are ignored.
        byte[] buff = { 0x55, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA,
                0x01, 0x09, 0x04, 0x00, 0x00, 0x00,                // 12
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x16};          // 19

        try {
            // Expects 8 hex digits, one byte per pair, e.g. "1A2B3C4D". A null, short or non-hex
            // string throws, so no frame is built.
            buff[13] = (byte) Integer.parseInt(address.substring(0, 2), 16);
            buff[14] = (byte) Integer.parseInt(address.substring(2, 4), 16);
            buff[15] = (byte) Integer.parseInt(address.substring(4, 6), 16);
            buff[16] = (byte) Integer.parseInt(address.substring(6, 8), 16);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("not an address: " + address, e);
        }

        fillCRC(buff);

        Log.d("---WriteAddress Action---", Tools.BytesToHexStr(buff, " ", 0));
        return buff;
    }

    @Override
    protected void parseRawData(byte[] value)
    {

    }
}
