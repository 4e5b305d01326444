/*
 * Builds the 27-byte frame that opens or closes a set of points in one command. getRawData writes
 * GROUP_OPEN or GROUP_CLOSE at byte 8, the device address, one byte for each point in bytes 13 to
 * 24 according to positionList, and the checksum last.
 */
package com.lanravex.protocol.command;

import android.util.Log;

import com.lanravex.util.Tools;

/**
 * 组操作
 */
public class GroupAction extends CommandBase
{
    // 操作列表
    public enum ACTION { Open, Close }

    // 动作
    private ACTION action;

    // 动作执行时间
    private int delay = 0;

    // 要打开或关闭的输出序列
    private Integer[] positionList;

    public GroupAction(ACTION actionValue)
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

    public void setPositionList(Integer[] value)
    {
        positionList = value;
    }

    public Integer[] getPositionList()
    {
        return positionList;
    }

    /**
     * positionList must be set before this runs, because isExist reads it without a null check.
     */
    public byte[] getRawData()
    {
        byte[] buff = {0x55, 0, 0, 0, 0, (byte) 0xAA, 0x03, 0x11, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x16};                    // 27
        if(action == ACTION.Open) {
            buff[8] = GROUP_OPEN;
        }
        else {
            buff[8] = GROUP_CLOSE;
        }

        fillAddress(buff);

        // 序号13到24为12个点位
        int i = 13;
        int j = 1;
        // Listed points get 1, 2, 3 and so on in point order when opening, or 0 when closing;
        // unlisted points get 0xFF. Example: opening with positionList {3, 0} gives byte 13 = 1,
        // byte 16 = 2 and 0xFF in the rest. Listed points above 11 are never reached.
        while(i < 25) {
            if(isExist(i - 13)) {
                if(action == ACTION.Open) {
                    buff[i] = (byte) j;
                    j++;
                }
                else {
                    buff[i] = 0;
                }
            }
            else {
                buff[i] = (byte) 0xFF;
            }

            i++;
        }

        fillCRC(buff);

        Log.d("---GroupAction Action---", Tools.BytesToHexStr(buff, " ", 0));

        return buff;
    }

    protected void parseRawData(byte[] value)
    {
    }

    /**
     * Linear search; a null element throws NullPointerException when it is unboxed for the
     * comparison.
     */
    boolean isExist(int value)
    {
        for(int i=0; i < positionList.length; i++) {
            if(positionList[i] == value) {
                return true;
            }
        }

        return false;
    }
}
