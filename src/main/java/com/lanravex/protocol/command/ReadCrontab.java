/*
 * Builds the 11-byte request for one timer task, selected by position.
 */
package com.lanravex.protocol.command;

/**
 * 读取时间表数据
 */
public class ReadCrontab extends CommandBase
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
        byte[] buff = {0x55, 0, 0, 0, 0, (byte) 0xAA, 0x00, 0x01, 0x00, 0x00, 0x16};
        fillAddress(buff);
        // Byte 8 is READ_TASK_BEGIN plus position, so position 3 gives 0x43. It is written before
        // fillCRC, whose sum includes it.
        buff[8] = (byte) (READ_TASK_BEGIN+position);
        fillCRC(buff);

        return buff;
    }

    @Override
    protected void parseRawData(byte[] value)
    {

    }
}
