/*
 * Builds the 16-byte frame that opens or closes one point, with an optional delay on close.
 */
package com.lanravex.protocol.command;

import android.util.Log;

import com.lanravex.util.Tools;

public class SingleAction extends CommandBase
{
    // 操作列表
    public enum ACTION { Open, Close }

    // 动作
    private ACTION action;

    // 动作执行时间
    private int delay = 0;

    // 起始位置
    private int position;

    public SingleAction(ACTION actionValue)
    {
        action = actionValue;
    }

    public void setAction(ACTION val)
    {
        action = val;
    }

    public ACTION getAction()
    {
        return action;
    }

    public void setDelay(int val)
    {
        delay = val;
    }

    public int getDelay()
    {
        return delay;
    }

    /**
     * Not range-checked; getRawData adds it to a base code and casts the sum to a byte.
     */
    public void setPosition(int pos)
    {
        position = pos;
    }

    /**
     * The command byte carries both the action and the point: SINGLE_OPEN_BEGIN or
     * SINGLE_CLOSE_BEGIN plus position, so closing point 2 writes 0x92. Byte 13 holds the delay
     * only for a close with a delay above 0, and an open ignores the delay. The delay is cast to a
     * byte, so 300 becomes 44.
     */
    public byte[] getRawData()
    {
        byte[] buff = {0x55,0,0,0,0, (byte) 0xAA, 0x03, 0x06, 0,0,0,0,0,0,0, 0x16};    // 16
        fillAddress(buff);

        if(action == ACTION.Open) {
            buff[8] = (byte)(SINGLE_OPEN_BEGIN + position);
        }
        else {
            buff[8] = (byte)(SINGLE_CLOSE_BEGIN + position);
        }

        byte num = 0;
        if(action == ACTION.Close) {
            if(delay > 0) {
                num = (byte) delay;
            }
        }
        buff[13] = num;

        fillCRC(buff);

        Log.d("---SingleAction Action---", Tools.BytesToHexStr(buff, " ", 0));
        return buff;
    }

    @Override
    protected void parseRawData(byte[] value)
    {
    }
}
