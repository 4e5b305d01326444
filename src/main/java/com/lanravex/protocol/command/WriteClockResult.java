/*
 * Reply to a clock write; parseRawData reads no fields from it.
 */
package com.lanravex.protocol.command;

public class WriteClockResult extends CommandBase
{
    @Override
    public void parseRawData(byte[] data)
    {

    }
}
