/*
 * Parses a single-action reply into 16 point flags from bytes 9 and 10; a reply under 11 bytes
 * leaves them unchanged.
 */
package com.lanravex.protocol.command;

import com.lanravex.util.Tools;

public class SingleActionResult extends CommandBase
{
    private boolean[] status = new boolean[CONTROL_UNIT_TOTAL];
    public boolean[] getStatus()
    {
        return status;
    }

    @Override
    public void parseRawData(byte[] data)
    {
        if(data == null || data.length < 11) {
            return;
        }
        String str = Tools.byte2bits(data[10]);
        str += Tools.byte2bits(data[9]);
        int j = 0;
        // Byte 9 fills the first eight flags and byte 10 the last eight.
        for(int i = str.length()-1; i >= 0; i--) {
            status[j++] = str.charAt(i) != '0';
        }
    }
}
