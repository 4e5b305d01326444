/*
 * Checks the byte frames the command classes build and how TcpManager's parse validates and
 * decodes replies, then runs real TCP and UDP connections against two RelayController instances.
 * The frame helper builds replies in the layout the assertions rely on: a 0x55 start byte, four
 * address bytes, 0xAA, a control byte, a length counting code and payload, the code, the payload,
 * an additive checksum and a 0x16 end byte. events feeds one frame to the shared TcpManager with a
 * Recorder as listener and then drains the main looper, so posted callbacks reach the Recorder;
 * parse additionally demands exactly one event.
 */
package com.lanravex.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanravex.MyApplication;
import com.lanravex.entity.CrontabInfo;
import com.lanravex.entity.DeviceInfo;
import com.lanravex.exception.InvalidPacketException;
import com.lanravex.protocol.command.GroupAction;
import com.lanravex.protocol.command.GroupActionResult;
import com.lanravex.protocol.command.ReadAllStatusResult;
import com.lanravex.protocol.command.ReadClockResult;
import com.lanravex.protocol.command.ReadCrontabAbleResult;
import com.lanravex.protocol.command.ReadCrontabResult;
import com.lanravex.protocol.command.SingleAction;
import com.lanravex.protocol.command.SingleActionResult;
import com.lanravex.protocol.command.WriteAddress;
import com.lanravex.protocol.command.WriteClock;
import com.lanravex.protocol.command.WriteClockResult;
import com.lanravex.protocol.command.WriteCrontab;
import com.lanravex.protocol.command.WriteCrontabAble;

import com.lanravex.radish.StandInTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import standin.RelayController;

/**
 * The frames the commands build, and Base.parse's checks and decoding.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

	/**
	 * Byte sum, wrapping at 256, over everything but the last two bytes; e.g. frame(0x83, 0x08,
	 * 0x00) sums 85+170+131+3+131+8 = 528, stored as 0x10.
	 */
	private static byte checksum(byte[] frame) {
		byte sum = 0;
		for (int i = 0; i < frame.length - 2; i++) sum += frame[i];
		return sum;
	}

	/**
	 * The length is the payload count plus eleven: nine header bytes, then payload, checksum and
	 * end byte; address bytes 1 to 4 stay zero.
	 */
	private static byte[] frame(int code, int... payload) {
		byte[] frame = new byte[payload.length + 11];
		frame[0] = 0x55;
		frame[5] = (byte) 0xAA;
		frame[6] = (byte) 0x83;
		frame[7] = (byte) (payload.length + 1);
		frame[8] = (byte) code;
		for (int i = 0; i < payload.length; i++) frame[9 + i] = (byte) payload[i];
		frame[frame.length - 2] = checksum(frame);
		frame[frame.length - 1] = 0x16;
		return frame;
	}

	/** What the listener was told of each frame. */
	private static class Recorder implements EventListener {
		final ArrayList<Object> events = new ArrayList<Object>();
		public void onError() { events.add("error"); }
		public void onTimeout() { events.add("timeout"); }
		public void onSingleResultFinished(SingleActionResult result) { events.add(result); }
		public void onGroupResultFinished(GroupActionResult result) { events.add(result); }
		public void onReadCrontabResultFinished(ReadCrontabResult result) { events.add(result); }
		public void onWriteClockFinished(WriteClockResult result) { events.add(result); }
		public void onReadClockFinished(ReadClockResult result) { events.add(result); }
		public void onReadAllStatusFinished(ReadAllStatusResult result) { events.add(result); }
		public void onReadCrontabAbleFinished(ReadCrontabAbleResult result) { events.add(result); }
	}

	/** What the listener is told of a frame; "invalid" when parse throws. */
	private static ArrayList<Object> events(byte[] frame) {
		Recorder recorder = new Recorder();
		Base manager = TcpManager.getInstance();
		manager.setEventListener(recorder);
		// parse takes a buffer and a count, so the frame is copied into a larger buffer and only
		// its own length is passed.
		byte[] buffer = new byte[256];
		System.arraycopy(frame, 0, buffer, 0, frame.length);
		try {
			manager.parse(buffer, frame.length);
		} catch (InvalidPacketException e) {
			recorder.events.add("invalid");
		}
		// The expected order "invalid" then "error" shows that onError arrives only when the
		// looper runs, after parse has thrown.
		shadowOf(Looper.getMainLooper()).idle();
		return recorder.events;
	}

	private static Object parse(byte[] frame) {
		ArrayList<Object> events = events(frame);
		// Exactly one event is required, so a decoded reply must not also raise an error.
		assertEquals(1, events.size());
		return events.get(0);
	}

	@Test
	public void framesCarryAddressCodeAndChecksum() {
		SingleAction open = new SingleAction(SingleAction.ACTION.Open);
		open.setPosition(3);
		open.setDeviceAddress("1A2B3C4D");
		byte[] raw = open.getRawData();
		// With the root address in use, the state this test starts in, bytes 1 to 4 are 0xAA
		// whatever the device address.
		assertArrayEquals(new byte[] { 0x55, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA }, Arrays.copyOf(raw, 6));
		assertEquals((byte) 0x83, raw[8]);
		// The checksum sits just before the end byte, here at index 14.
		assertEquals(checksum(raw), raw[14]);

		// With the root address off, the device's own code goes into bytes 1 to 4: "1A2B3C4D"
		// becomes 0x1A 0x2B 0x3C 0x4D.
		MyApplication.getInstance().setUseRootAddress(false);
		SingleAction close = new SingleAction(SingleAction.ACTION.Close);
		close.setPosition(2);
		close.setDelay(5);
		close.setDeviceAddress("1A2B3C4D");
		raw = close.getRawData();
		assertArrayEquals(new byte[] { 0x1A, 0x2B, 0x3C, 0x4D }, Arrays.copyOfRange(raw, 1, 5));
		assertEquals((byte) 0x92, raw[8]);
		// The delay of 5 lands in byte 13, and this close uses code 0x92.
		assertEquals(5, raw[13]);

		GroupAction group = new GroupAction(GroupAction.ACTION.Open);
		group.setPositionList(new Integer[] { 0, 3 });
		raw = group.getRawData();
		assertEquals((byte) 0x8F, raw[8]);
		// Here byte 13 + 0 holds 1 and byte 13 + 3 holds 2, the 1-based order of positions 0 and
		// 3, while the slots between hold 0xFF; the checksum is at 25.
		assertArrayEquals(new byte[] { 1, -1, -1, 2, -1 }, Arrays.copyOfRange(raw, 13, 18));
		assertEquals(checksum(raw), raw[25]);
		group.setAction(GroupAction.ACTION.Close);
		// An empty list with Close gives code 0x9F and leaves byte 13 at 0xFF.
		group.setPositionList(new Integer[0]);
		raw = group.getRawData();
		assertEquals((byte) 0x9F, raw[8]);
		assertEquals(-1, raw[13]);

		WriteAddress address = new WriteAddress();
		address.setAddress("0A0B0C0D");
		raw = address.getRawData();
		assertArrayEquals(new byte[] { 0x0A, 0x0B, 0x0C, 0x0D }, Arrays.copyOfRange(raw, 13, 17));
		// Byte 1 is still 0xAA although useRootAddress was switched off above, while the new
		// address goes into bytes 13 to 16.
		assertEquals((byte) 0xAA, raw[1]);

		boolean[] flags = new boolean[16];
		flags[0] = true;
		flags[9] = true;
		WriteCrontabAble able = new WriteCrontabAble();
		able.setStatus(flags);
		raw = able.getRawData();
		// In this example flag 0 sets 0x40 in byte 13 and flag 9 sets 0x80 in byte 14.
		assertEquals(0x40, raw[13]);
		assertEquals((byte) 0x80, raw[14]);

		CrontabInfo timer = new CrontabInfo();
		timer.setPosition(4);
		timer.setWeekStr("1,0,0,0,0,0,1");
		timer.setOpenTime("07:45:00");
		timer.setCloseTime("23:05:30");
		WriteCrontab write = new WriteCrontab();
		write.setCrontabData(timer);
		raw = write.getRawData();
		// Position 4 gives 0x44 in byte 8, the week string gives 0x41, and times are written as
		// binary-coded decimal, so 23:05:30 becomes 0x23 0x05 0x30.
		assertArrayEquals(new byte[] { 0x44, 0, 0, 0, 0, 0x41, 0x07, 0x45, 0x00, 0x23, 0x05, 0x30 },
				Arrays.copyOfRange(raw, 8, 20));

		android.text.format.Time now = new android.text.format.Time();
		now.setToNow();
		raw = new WriteClock().getRawData();
		// The clock is BCD too: month 12 must appear as 0x12, hence the decimal text is parsed as
		// hex; Time.month counts from 0.
		assertEquals(Integer.parseInt(String.valueOf(now.month + 1), 16), raw[14]);
		assertEquals(Integer.parseInt(String.valueOf(now.monthDay), 16), raw[15]);
	}

	@Test
	public void parseRejectsBadFrames() {
		// The valid reply is code 0x83 with payload 0x08 0x00; each bad copy breaks the start
		// byte, the end byte, or a payload byte, so the checksum no longer matches.
		byte[] good = frame(0x83, 0x08, 0x00);
		byte[][] bad = { good.clone(), good.clone(), good.clone() };
		bad[0][0] = 0x54;
		bad[1][bad[1].length - 1] = 0x17;
		bad[2][9] = 0x09;
		for (byte[] frame : bad) {
			// These three also produce an onError after the throw.
			assertEquals(Arrays.asList("invalid", "error"), events(frame));
		}
		// A payload one byte short, or a 0x2F reply with two bytes where the status reply carries
		// four, throws without an onError.
		assertEquals(Arrays.asList("invalid"), events(frame(0x83, 0x08)));
		assertEquals(Arrays.asList("invalid"), events(frame(0x2F, 0x00, 0x00)));
	}

	@Test
	public void parseDecodesEachReply() {
		// 0x09 0x02 sets statuses 0 and 3 from bits 0 and 3 of the first byte and status 9 from
		// bit 1 of the second, counting from the least significant bit.
		SingleActionResult single = (SingleActionResult) parse(frame(0x83, 0x09, 0x02));
		assertTrue(single.getStatus()[0] && single.getStatus()[3] && single.getStatus()[9]);
		assertFalse(single.getStatus()[1] || single.getStatus()[8]);

		// 0xFF 0x0F sets statuses 0 to 11, and 12 stays off.
		GroupActionResult group = (GroupActionResult) parse(frame(0x8F, 0xFF, 0x0F));
		assertTrue(group.getStatus()[7] && group.getStatus()[11]);
		assertFalse(group.getStatus()[12]);

		// 0x01 sets the first toggle input, and 0x80 in the last payload byte is output 15, while
		// output 0 stays off.
		ReadAllStatusResult all = (ReadAllStatusResult) parse(frame(0x2F, 0x01, 0x00, 0x00, 0x80));
		assertTrue(all.getToggleInputs()[0] && all.getControlUnitOutputs()[15]);
		assertFalse(all.getControlUnitOutputs()[0]);

		ReadCrontabAbleResult able = (ReadCrontabAbleResult) parse(frame(0x33, 0x04, 0x00));
		assertTrue(able.getStatus()[2]);

		// Each field is read as BCD, so 0x12 gives 12 and 0x59 gives 59.
		ReadClockResult clock = (ReadClockResult) parse(frame(0x05, 0x26, 0x12, 0x16, 0x03, 0x09, 0x05, 0x59));
		assertEquals("2026年12月16 星期三 09:05:59", clock.getTime());
		// A 0x05 reply without payload is the clock-write acknowledgement; with seven payload
		// bytes it is a clock read.
		assertTrue(parse(frame(0x05)) instanceof WriteClockResult);

		// One payload byte carries both the position and the week flags, and the times decode as
		// BCD like the clock.
		ReadCrontabResult timer = (ReadCrontabResult) parse(frame(0x45, 0x28, 0x07, 0x45, 0x00, 0x23, 0x05, 0x30));
		assertEquals(5, timer.getPosition());
		assertArrayEquals(new boolean[] { false, true, false, true, false, false, false }, timer.getWeek());
		assertEquals("07:45:00", timer.getOpenTime());
		assertEquals("23:05:30", timer.getCloseTime());
		// 0x46 and 0x21 replies are accepted silently: no listener call and no throw.
		assertTrue(events(frame(0x46, 0, 0, 0, 0, 0, 0, 0)).isEmpty());
		assertTrue(events(frame(0x21, 0, 0, 0, 0)).isEmpty());

		// Code 0x70 is reported through onError rather than thrown.
		assertEquals("error", parse(frame(0x70, 0x00, 0x00)));
	}

	/** The TCP reader threads alive now. */
	private static int readers() {
		// Counts each live thread once if its stack runs through TcpManager's RecvThread.
		int count = 0;
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().endsWith("TcpManager$RecvThread")) {
					count++;
					break;
				}
			}
		}
		return count;
	}

	@Test
	public void eachConnectionKeepsItsOwnReaderAndHost() throws Exception {
		// Both controllers share credentials and code and start on free ports, so only the port
		// tells their connections apart.
		RelayController first = new RelayController("admin", "01020304");
		RelayController second = new RelayController("admin", "01020304");
		first.start(0, 0);
		second.start(0, 0);
		DeviceInfo device = new DeviceInfo();
		device.setCode("01020304");
		MyApplication.getInstance().setCurrentDevice(device);

		// Counted relative to reader threads already alive from earlier tests.
		final int before = readers();
		TcpManager tcp = TcpManager.getInstance();
		String a = tcp.connectHost("127.0.0.1", first.tcpPort(), "admin", 0);
		String b = tcp.connectHost("127.0.0.1", second.tcpPort(), "admin", 0);
		// Closing the first connection must end only its own reader, leaving one for b.
		tcp.disconnectHost(a);
		StandInTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return readers() == before + 1;
			}
		});
		// Sending on b after a is gone must neither revive a's reader nor start another.
		tcp.readAllStatus(b);
		Thread.sleep(300);
		assertEquals(before + 1, readers());
		tcp.disconnectHost(b);

		final Recorder recorder = new Recorder();
		UdpManager udp = UdpManager.getInstance();
		udp.setEventListener(recorder);
		// Only the first controller has output 0 on, so a true output 0 shows the reply came from
		// c's host.
		first.outputs[0] = true;
		String c = udp.connectHost("127.0.0.1", first.udpPort(), "", 0);
		String d = udp.connectHost("127.0.0.1", second.udpPort(), "", 0);
		udp.readAllStatus(c);
		StandInTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !recorder.events.isEmpty();
			}
		});
		assertTrue(((ReadAllStatusResult) recorder.events.get(0)).getControlUnitOutputs()[0]);
		// With the root address off, the clock read is addressed by the current device's code,
		// which both controllers share.
		MyApplication.getInstance().setUseRootAddress(false);
		udp.readClock(c);
		StandInTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return recorder.events.size() > 1;
			}
		});
		assertTrue(recorder.events.get(1) instanceof ReadClockResult);
		udp.disconnectHost(c);
		udp.disconnectHost(d);
		first.stop();
		second.stop();
	}
}
