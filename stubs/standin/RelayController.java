package standin;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Stand-in for a relay controller (a device that cannot be had here). It listens on 127.0.0.1 over
 * TCP and UDP, keeps 16 outputs, 16 inputs, 16 timers with their enable flags and a clock, and
 * answers each frame the app sends with the reply that the app's protocol expects, computed from
 * that state. TCP clients first send the password; a wrong one is disconnected.
 *
 * Run: java -cp target/classes standin.RelayController TCP_PORT UDP_PORT PASSWORD ADDRESS
 */
public class RelayController {
	private static final byte[] ROOT = { (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA };

	private final String mPassword;
	private byte[] mAddress = new byte[4];
	public final boolean[] outputs = new boolean[16];
	public final boolean[] inputs = new boolean[16];
	public final boolean[] flags = new boolean[16];
	public final byte[][] timers = new byte[16][7];
	private long mClockOffset = 0;
	private long mLastSend = 0;
	private final Timer mTimer = new Timer(true);
	private ServerSocket mServer;
	private DatagramSocket mUdp;

	public RelayController(String password, String address) {
		mPassword = password;
		setAddress(address);
	}

	public static void main(String[] args) throws Exception {
		RelayController controller = new RelayController(args[2], args[3]);
		controller.start(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
		System.out.println("relay controller on 127.0.0.1 tcp " + controller.tcpPort() + " udp " + controller.udpPort());
		Thread.currentThread().join();
	}

	/** Port 0 takes a free port. */
	public void start(int tcpPort, int udpPort) throws Exception {
		InetAddress local = InetAddress.getByName("127.0.0.1");
		mServer = new ServerSocket(tcpPort, 5, local);
		mUdp = new DatagramSocket(udpPort, local);
		thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						final Socket client = mServer.accept();
						thread(new Runnable() {
							public void run() {
								serveTcp(client);
							}
						});
					}
				} catch (Exception e) {
					// closed
				}
			}
		});
		thread(new Runnable() {
			public void run() {
				serveUdp();
			}
		});
	}

	public void stop() throws Exception {
		mServer.close();
		mUdp.close();
		mTimer.cancel();
	}

	public int tcpPort() {
		return mServer.getLocalPort();
	}

	public int udpPort() {
		return mUdp.getLocalPort();
	}

	public synchronized String address() {
		return String.format("%02X%02X%02X%02X", mAddress[0], mAddress[1], mAddress[2], mAddress[3]);
	}

	private synchronized void setAddress(String hex) {
		for (int i = 0; i < 4; i++) {
			mAddress[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
	}

	private static void thread(Runnable runnable) {
		Thread thread = new Thread(runnable);
		thread.setDaemon(true);
		thread.start();
	}

	private void serveTcp(Socket client) {
		try {
			InputStream in = client.getInputStream();
			OutputStream out = client.getOutputStream();
			byte[] buffer = new byte[1024];
			int count = in.read(buffer);
			if (count <= 0 || !new String(buffer, 0, count).equals(mPassword)) {
				client.close();
				return;
			}
			byte[] stream = new byte[0];
			while ((count = in.read(buffer)) > 0) {
				stream = Arrays.copyOf(stream, stream.length + count);
				System.arraycopy(buffer, 0, stream, stream.length - count, count);
				// Frames are L + 10 bytes long; L is byte 7.
				while (stream.length >= 8 && stream.length >= (stream[7] & 0xFF) + 10) {
					int size = (stream[7] & 0xFF) + 10;
					byte[] reply = handle(Arrays.copyOf(stream, size));
					stream = Arrays.copyOfRange(stream, size, stream.length);
					if (reply != null) {
						pace();
						out.write(reply);
						out.flush();
					}
				}
			}
			client.close();
		} catch (Exception e) {
			// the client went away
		}
	}

	private void serveUdp() {
		byte[] buffer = new byte[256];
		try {
			while (true) {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				mUdp.receive(packet);
				byte[] reply = handle(Arrays.copyOf(buffer, packet.getLength()));
				if (reply != null) {
					pace();
					mUdp.send(new DatagramPacket(reply, reply.length, packet.getAddress(), packet.getPort()));
				}
			}
		} catch (Exception e) {
			// closed
		}
	}

	/** Replies go out at least 100 ms apart, as the app reads each one as a whole frame. */
	private synchronized void pace() throws InterruptedException {
		long wait = mLastSend + 100 - System.currentTimeMillis();
		if (wait > 0) Thread.sleep(wait);
		mLastSend = System.currentTimeMillis();
	}

	private static int sum(byte[] data, int count) {
		int sum = 0;
		for (int i = 0; i < count; i++) sum += data[i];
		return sum & 0xFF;
	}

	/**
	 * The reply to one request frame, or null for no reply (a bad frame, another address, a new
	 * address).
	 */
	public synchronized byte[] handle(byte[] frame) {
		int n = frame.length;
		if (n < 11 || frame[0] != 0x55 || frame[5] != (byte) 0xAA || frame[n - 1] != 0x16
				|| sum(frame, n - 2) != (frame[n - 2] & 0xFF)) {
			return null;
		}
		byte[] address = Arrays.copyOfRange(frame, 1, 5);
		int code = frame[8] & 0xFF;
		if (code == 0x04 && Arrays.equals(address, ROOT)) {
			mAddress = Arrays.copyOfRange(frame, 13, 17);
			return null;
		}
		if (!Arrays.equals(address, ROOT) && !Arrays.equals(address, mAddress)) {
			return null;
		}
		boolean write = frame[6] == 0x01;
		if ((code >= 0x80 && code <= 0x8B) || (code >= 0x90 && code <= 0x9B)) {
			final int p = code & 0x0F;
			outputs[p] = code < 0x90 || frame[13] > 0;
			if (code >= 0x90 && frame[13] > 0) {
				mTimer.schedule(new TimerTask() {
					public void run() {
						synchronized (RelayController.this) {
							outputs[p] = false;
						}
					}
				}, frame[13] * 1000L);
			}
			return reply(code, bits(outputs));
		}
		if (code == 0x8F || code == 0x9F) {
			for (int i = 0; i < 12; i++) {
				if (frame[13 + i] != (byte) 0xFF) outputs[i] = code == 0x8F;
			}
			return reply(code, bits(outputs));
		}
		if (code == 0x2F) {
			byte[] in = bits(inputs), out = bits(outputs);
			return reply(code, in[0], in[1], out[0], out[1]);
		}
		if (code == 0x33) {
			if (write) {
				for (int i = 0; i < 8; i++) {
					flags[i] = (frame[14] >> (7 - i) & 1) == 1;
					flags[8 + i] = (frame[13] >> (7 - i) & 1) == 1;
				}
			}
			return reply(code, bits(flags));
		}
		if (code >= 0x40 && code <= 0x4F) {
			int p = code - 0x40;
			if (write) {
				timers[p] = Arrays.copyOfRange(frame, 13, 20);
				flags[p] = true;
			}
			return reply(code, timers[p]);
		}
		if (code == 0x05) {
			if (write) {
				Calendar set = Calendar.getInstance();
				set.set(2000 + bcd(frame[13]), bcd(frame[14]) - 1, bcd(frame[15]), bcd(frame[17]), bcd(frame[18]), bcd(frame[19]));
				mClockOffset = set.getTimeInMillis() - System.currentTimeMillis();
				return reply(code);
			}
			Calendar now = Calendar.getInstance();
			now.setTimeInMillis(System.currentTimeMillis() + mClockOffset);
			return reply(code, toBcd(now.get(Calendar.YEAR) % 100), toBcd(now.get(Calendar.MONTH) + 1),
					toBcd(now.get(Calendar.DAY_OF_MONTH)), (byte) (now.get(Calendar.DAY_OF_WEEK) - 1),
					toBcd(now.get(Calendar.HOUR_OF_DAY)), toBcd(now.get(Calendar.MINUTE)), toBcd(now.get(Calendar.SECOND)));
		}
		return null;
	}

	private static int bcd(byte value) {
		return (value >> 4 & 0x0F) * 10 + (value & 0x0F);
	}

	private static byte toBcd(int value) {
		return (byte) (value / 10 << 4 | value % 10);
	}

	/** Flag i is bit i of byte 0 (0..7) or of byte 1 (8..15). */
	private static byte[] bits(boolean[] values) {
		byte[] result = new byte[2];
		for (int i = 0; i < 16; i++) {
			if (values[i]) result[i / 8] |= 1 << (i % 8);
		}
		return result;
	}

	private byte[] reply(int code, byte... payload) {
		byte[] frame = new byte[payload.length + 11];
		frame[0] = 0x55;
		System.arraycopy(mAddress, 0, frame, 1, 4);
		frame[5] = (byte) 0xAA;
		frame[6] = (byte) 0x83;
		frame[7] = (byte) (payload.length + 1);
		frame[8] = (byte) code;
		System.arraycopy(payload, 0, frame, 9, payload.length);
		frame[frame.length - 2] = (byte) sum(frame, frame.length - 2);
		frame[frame.length - 1] = 0x16;
		return frame;
	}
}
