/*
 * Turns a clock reply into display text read from the BCD bytes 9 to 15.
 */
package com.lanravex.protocol.command;

public class ReadClockResult extends CommandBase
{
    private String time;

    public String getTime()
    {
        return time;
    }

    @Override
    public void parseRawData(byte[] data)
    {
        // A reply under 16 bytes leaves time unchanged; it stays null until a full reply is
        // parsed.
        if(data == null || data.length < 16) {
            return;
        }
        String weekday = "";
        // Byte 12 counts from 0 for Sunday; any other value leaves the weekday blank.
        switch(data[12]) {
            case 0x00:
                weekday = "星期日";
                break;
            case 0x01:
                weekday = "星期一";
                break;
            case 0x02:
                weekday = "星期二";
                break;
            case 0x03:
                weekday = "星期三";
                break;
            case 0x04:
                weekday = "星期四";
                break;
            case 0x05:
                weekday = "星期五";
                break;
            case 0x06:
                weekday = "星期六";
                break;
        }

        // %x prints BCD bytes as their digits, so month 0x09 prints 9 and hour 0x08 prints 08.
        // Byte 9 supplies the two year digits that follow the 20.
        time = String.format("20%02x年%x月%x %s %02x:%02x:%02x", data[9], data[10], data[11], weekday, data[13], data[14], data[15]);
    }
}
