/*
 * Holds 16 output flags that are set one at a time; parseRawData reads nothing.
 */
package com.lanravex.protocol.command;

public class OutputStatus extends CommandBase
{
    private boolean[] controlUnitOutputs = new boolean[CONTROL_UNIT_TOTAL];

    public void setControlUnitOutputs(int position, boolean status)
    {
        // Positions of 16 or more are ignored; a negative position throws
        // ArrayIndexOutOfBoundsException.
        if(position < CONTROL_UNIT_TOTAL) {
            controlUnitOutputs[position] = status;
        }
    }

    public boolean[] getControlUnitOutputs()
    {
        return controlUnitOutputs;
    }


    @Override
    protected void parseRawData(byte[] value)
    {

    }
}
