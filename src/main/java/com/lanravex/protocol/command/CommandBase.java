/*
 * Base for command frames. It holds the target device address and a password, and provides the two
 * shared framing steps: writing the address into bytes 1 to 4 and writing a checksum into the
 * second-to-last byte. START_FLAG, DEVICE_ADDRESS_END_FLAG and END_FLAG give the 0x55, 0xAA and
 * 0x16 framing bytes. Request subclasses build the frame, call fillAddress, set their own bytes
 * and call fillCRC last. The constants also hold the command codes, the 16-point count and the
 * Message.what codes UdpManager posts.
 */
package com.lanravex.protocol.command;

import com.lanravex.MyApplication;
import com.lanravex.util.Tools;

/**
 * 所有指令基类
 */
abstract public class CommandBase
{
    // 消息头
    public static final byte START_FLAG = 0x55;
    public static final byte WRITE_CLOCK = 0x55;
    public static final byte WRITE_ADDRESS = 0x04;
    public static final byte DEVICE_ADDRESS_END_FLAG = (byte) 0xAA;
    public static final byte READ_CLOCK = 0x05;

    // 消息尾
    public static final byte END_FLAG = 0x16;

    // 消息标识
    public static final byte UP_FLAG = (byte) 0x80;
    public static final byte DOWN_FLAG = 0x00;

    // 点位数量
    public static final int CONTROL_UNIT_TOTAL = 16;

    // 开关操作
    public static final byte SINGLE_OPEN_BEGIN = (byte) 0x80;
    public static final byte SINGLE_OPEN_END = (byte) 0x8B;
    public static final byte SINGLE_CLOSE_BEGIN = (byte) 0x90;
    public static final byte SINGLE_CLOSE_END = (byte) 0x9B;
    public static final byte GROUP_OPEN = (byte) 0x8F;
    public static final byte GROUP_CLOSE = (byte) 0x9F;
    public static final byte ALL_STATUS = (byte) 0x2F;

    // 定时器
    public static final byte READ_CRONTAB_ABLE = (byte) 0x33;
    public static final byte READ_TASK_BEGIN = (byte) 0x40;
    public static final byte READ_TASK_END = (byte) 0x4B;

    public static final byte OUTPUT_STATUS = 0x21;
    // 消息处理Message.what
    public static final int TIMEOUT = 0x9001;
    public static final int ERROR   = 0x9000;

    protected static final byte ADDR = 0x00;

    // 校验码
    protected static final byte CRC = 0x00;

    // 数据头高位
    protected static final byte DPH = 0x00;

    /**
     * 设备控制器的地址
     */
    private byte[] deviceAddress = new byte[4];

    // crontab中的密码
    private String password;

    /**
     * Starts with an all-zero address, which fillAddress writes when setDeviceAddress is never
     * called and the root-address setting is off.
     */
    public CommandBase()
    {
        deviceAddress[0] = 0;
        deviceAddress[1] = 0;
        deviceAddress[2] = 0;
        deviceAddress[3] = 0;
    }

    public void setDeviceAddress(String addr)
    {
        // Parsed as hex, e.g. "1A2B3C4D" gives 0x1A2B3C4D. Text that is not hex throws
        // NumberFormatException.
        int iAddr = Integer.parseUnsignedInt(addr, 16);
        deviceAddress = Tools.int2Bytes(iAddr);
    }

    public void setPassword(String pwd)
    {
        password = pwd;
    }

    public String getPassword()
    {
        return password;
    }

    /**
     * Writes bytes 1 to 4, so data needs at least 5 bytes. With the root-address setting on, all
     * four are 0xAA; otherwise the four bytes go in the reverse of the order int2Bytes returned
     * them.
     */
    protected void fillAddress(byte[] data)
    {
        if(MyApplication.getInstance().getUseRootAddress()) {
            data[1] = (byte) 0xAA;
            data[2] = (byte) 0xAA;
            data[3] = (byte) 0xAA;
            data[4] = (byte) 0xAA;
        }
        else {
            data[1] = deviceAddress[3];
            data[2] = deviceAddress[2];
            data[3] = deviceAddress[1];
            data[4] = deviceAddress[0];
        }
    }

    /**
     * Sums every byte before the last two in byte arithmetic, which wraps mod 256, and stores the
     * result just before the end flag; it must run after every other byte is set. Example:
     * ReadAllStatusResult with the root address sums 0x55 + 5 × 0xAA + 0x00 + 0x01 + 0x2F = 983,
     * and 983 mod 256 = 215, so 0xD7 is written.
     */
    protected void fillCRC(byte[] data)
    {
        byte crc = 0;
        for(int i=0; i < (data.length -2); i++ ) {
            crc += data[i];
        }

        data[data.length - 2] = (byte) (crc % 256);
    }

    /**
     * Result subclasses fill their fields from a received frame here; request subclasses leave it
     * empty.
     */
    protected abstract void parseRawData(byte[] value);
}
