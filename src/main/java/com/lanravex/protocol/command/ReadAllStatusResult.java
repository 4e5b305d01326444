/*
 * Builds the 11-byte read-all-status request, with 0x2F in bytes 8 and 9. It also parses the reply
 * into 16 output flags from bytes 11 and 12 and 16 input flags from bytes 9 and 10.
 */
package com.lanravex.protocol.command;

import com.lanravex.util.Tools;

public class ReadAllStatusResult extends CommandBase
{
    private boolean[] toggleInputs = new boolean[CONTROL_UNIT_TOTAL];
    private boolean[] controlUnitOutputs = new boolean[CONTROL_UNIT_TOTAL];

    public boolean[] getToggleInputs()
    {
        return toggleInputs;
    }

    public boolean[] getControlUnitOutputs()
    {
        return controlUnitOutputs;
    }

    public byte[] getRawData()
    {
        byte[] buff = {0x55, 0, 0, 0, 0, (byte) 0xAA, 0x00, 0x01, 0x2F, 0x2F, 0x16};
        fillAddress(buff);
        fillCRC(buff);

        return buff;
    }

    @Override
    public void parseRawData(byte[] data)
    {
        // A reply under 13 bytes is ignored, leaving both arrays as they were.
        if(data == null || data.length < 13) {
            return;
        }
        String str = Tools.byte2bits(data[12]);
        str += Tools.byte2bits(data[11]);
        int j = 0;
        // In each pair of bytes, the lower-indexed one fills the first eight flags.
        for(int i = str.length()-1; i >=0; i--) {
            controlUnitOutputs[j++] = str.charAt(i) != '0';
        }

        str = Tools.byte2bits(data[10]);
        str += Tools.byte2bits(data[9]);
        j = 0;
        for(int i = str.length()-1; i >=0; i--) {
            toggleInputs[j++] = str.charAt(i) != '0';
        }
    }
}
