/*
 * TCP transport for the controller protocol, kept as a process-wide singleton. connectHost opens
 * one socket per host and port, keyed by an MD5 of the two, sends the password and starts a
 * RecvThread that hands each read to Base.parse. The command methods build a request, mostly
 * addressed with the current device's code, and write it through sendData. requestCount rises per
 * send and falls per parsed reply or reported timeout, so a read timeout raises onTimeout only
 * while replies are outstanding. mReading keeps one reader per socket, and getConnection restarts
 * a reader that has ended.
 */
package com.lanravex.protocol;

import android.annotation.SuppressLint;
import android.os.Message;
import android.util.Log;

import com.lanravex.MyApplication;
import com.lanravex.entity.CrontabInfo;
import com.lanravex.exception.InvalidPacketException;
import com.lanravex.exception.NetworkException;
import com.lanravex.protocol.command.CommandBase;
import com.lanravex.protocol.command.GroupAction;
import com.lanravex.protocol.command.ReadAllStatusResult;
import com.lanravex.protocol.command.ReadClock;
import com.lanravex.protocol.command.ReadCrontab;
import com.lanravex.protocol.command.ReadCrontabAble;
import com.lanravex.protocol.command.SingleAction;
import com.lanravex.protocol.command.WriteAddress;
import com.lanravex.protocol.command.WriteClock;
import com.lanravex.protocol.command.WriteCrontab;
import com.lanravex.protocol.command.WriteCrontabAble;
import com.lanravex.util.Tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class TcpManager extends Base {
	
	/**
	 * Maps connection id to its socket; disconnectHost closes and removes an entry, and a failed
	 * send removes it without closing.
	 */
	private HashMap<String, Socket> mConnections;
	private int requestCount = 0;
	/**
	 * The sockets that have a reader thread, so that each socket gets one.
	 */
	private Set<Socket> mReading = Collections.synchronizedSet(new HashSet<Socket>());
	
	private static TcpManager ourInstance = new TcpManager();
	public static TcpManager getInstance() {
		return ourInstance;
	}

	private TcpManager() {
		mConnections = new HashMap<String, Socket>();
	}

	@SuppressLint("DefaultLocale")
	@Override
	public String connectHost(String host, int port, String password, int localPort) throws IOException {
		// The same host and port always give the same id, e.g. "box" and 8080 hash "box8080"; a
		// repeat call reuses the socket and sends no password.
		String cxnId = Tools.md5(String.format("%s%d", host, port));
		
		if (!mConnections.containsKey(cxnId)) {
			// 新连接
			String ip = "";
			// Hosts whose first character passes this digit test are used as given; others go
			// through a name lookup, which may block or throw UnknownHostException, and an empty
			// host throws here.
			if (host.charAt(0) > '0' && host.charAt(0) < '9') {
				ip = host;
			} else {
				ip = InetAddress.getByName(host).getHostAddress();
			}
			
			Socket socket = new Socket();
			SocketAddress socAddress = new InetSocketAddress(ip, port);
			// Connecting and each later read both give up after 5000 ms; a failed connect throws
			// IOException and nothing is recorded.
			socket.connect(socAddress, 5000);
			socket.setSoTimeout(5000);
			
			try {
				OutputStream output = socket.getOutputStream();
				// The password, in the platform default charset, is the first data sent, then the
				// thread sleeps one second before the id is returned.
				output.write(password.getBytes());
				output.flush();
				Thread.sleep(1000);
			} catch (IOException e) {
                e.printStackTrace();
                // A failed password write returns null instead of an id, and no reader is started.
                return null;
            } catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			// Marked before the reader starts so getConnection does not start a second one.
			mReading.add(socket);
			Thread thread = new Thread(new RecvThread(socket));
			thread.start();

			mConnections.put(cxnId, socket);
		}
		
		return cxnId;
	}
	
	@SuppressLint("DefaultLocale")
	@Override
	public void disconnectHost(String host, int port) {
		String cxnId = Tools.md5(String.format("%s%d", host, port));
		disconnectHost(cxnId);
	}
	
	@Override
	public void disconnectHost(String cxnId) {
		if (mConnections.containsKey(cxnId)) {
			Socket sock = mConnections.get(cxnId);
			try {
				sock.close();
			} catch (Exception e) {}
			
			// Closing makes the reader's blocked read throw, which ends that thread and clears its
			// mReading entry; unknown ids are ignored.
			mConnections.remove(cxnId);
		}
	}
	
	private Socket getConnection(String cxnId) throws NetworkException {
		if (!mConnections.containsKey(cxnId)) {
			throw new NetworkException();
		}
		
		Socket socket = mConnections.get(cxnId);
		
		// Once this socket's reader has exited after an IOException, the next send starts a new
		// reader on it.
		if (mReading.add(socket)) {
			Thread t = new Thread(new RecvThread(socket));
			t.start();
		}
		
		return socket;
	}
	
	private void sendData(String cxnId, byte[] data) throws NetworkException {
		Socket socket = getConnection(cxnId);
		
		try {
			OutputStream output = socket.getOutputStream();
			output.write(data);
			output.flush();
			requestCount += 1;
		} catch (IOException e) {
			e.printStackTrace();
			
			// A failed write posts an error, forgets the connection and throws, so later calls
			// with this id fail with NetworkException until connectHost runs again.
			Message msg = new Message();
			msg.what = CommandBase.ERROR;	// 错误
			mHandler.sendMessage(msg);
			
			mConnections.remove(cxnId);
			throw new NetworkException();
		}
	}
	
	@Override
	public void execSingleAction(String cxnId, SingleAction cmd)
			throws NetworkException {
		sendData(cxnId, cmd.getRawData());
	}
	
	@Override
	public void execGroupAction(String cxnId, GroupAction cmd)
			throws NetworkException {
		sendData(cxnId, cmd.getRawData());
	}
	
	@Override
	public void readAllStatus(String cxnId) throws NetworkException {
        ReadAllStatusResult cmd = new ReadAllStatusResult();
        // The address comes from the application's current device, not from cxnId, so that device
        // must be the one this connection reaches.
        cmd.setDeviceAddress(MyApplication.getInstance().getCurrentDevice().getCode());
        sendData(cxnId, cmd.getRawData());
	}

	@Override
	public void readCrontab(String cxnId, byte position, String password)
			throws NetworkException {
		ReadCrontab cmd = new ReadCrontab();
		cmd.setPosition(position);
		cmd.setPassword(password);
        cmd.setDeviceAddress(MyApplication.getInstance().getCurrentDevice().getCode());
		sendData(cxnId, cmd.getRawData());
	}
	
	@Override
	public void readCrontabAble(String cxnId) throws NetworkException {
		ReadCrontabAble cmd = new ReadCrontabAble();
        cmd.setDeviceAddress(MyApplication.getInstance().getCurrentDevice().getCode());
		sendData(cxnId, cmd.getRawData());
	}

	@Override
	public void readClock(String cxnId) throws NetworkException {
		ReadClock cmd = new ReadClock();
        cmd.setDeviceAddress(MyApplication.getInstance().getCurrentDevice().getCode());
		sendData(cxnId, cmd.getRawData());
	}


	@Override
	public void writeClock(String cxnId) throws NetworkException {
		WriteClock cmd = new WriteClock();
        cmd.setDeviceAddress(MyApplication.getInstance().getCurrentDevice().getCode());
		sendData(cxnId, cmd.getRawData());
	}

	@Override
	public void writeAddress(String cxnId, String address) throws NetworkException {
		WriteAddress cmd = new WriteAddress();
		cmd.setAddress(address);
		sendData(cxnId, cmd.getRawData());
	}
	
	@Override
	public void writeCrontab(String cxnId, CrontabInfo crontab)
			throws NetworkException {
		WriteCrontab cmd = new WriteCrontab();
		cmd.setCrontabData(crontab);
        cmd.setDeviceAddress(MyApplication.getInstance().getCurrentDevice().getCode());
		sendData(cxnId, cmd.getRawData());
	}

	@Override
	public void writeCrontabAble(String cxnId, boolean[] enable)
			throws NetworkException {
		WriteCrontabAble cmd = new WriteCrontabAble();
		cmd.setStatus(enable);
        cmd.setDeviceAddress(MyApplication.getInstance().getCurrentDevice().getCode());
		sendData(cxnId, cmd.getRawData());
	}
	
	/**
	 * Each read waits at most the socket's 5 s timeout and takes at most 256 bytes. Each read is
	 * parsed as exactly one frame.
	 */
	private class RecvThread implements Runnable {
		
		private Socket mSock = null;
		
		public RecvThread(Socket sock) {
			mSock = sock;
		}

		@Override
		public void run() {
			byte[] revBuffer = new byte[256];
			
			while (true) {
		        try {
		        	InputStream inStream = mSock.getInputStream();
		        	// Cleared each time so bytes from a longer earlier read cannot trail this one.
		        	Arrays.fill(revBuffer, (byte)0);
		        	// Blocks until bytes arrive, the timeout passes, or the device closes the
		        	// connection (-1).
		            int readBytes = inStream.read(revBuffer);
		            if (readBytes < 0) {
		            	throw new IOException("closed by the device");
		            }
		            if (readBytes > 0) {
						// The count drops only when parse returns; a rejected frame throws past it
						// and leaves the count unchanged.
						parse(revBuffer, readBytes);
						requestCount -= 1;
		            }
			        
			        Thread.sleep(10);
		        } catch (SocketTimeoutException e) {
		        	// With nothing outstanding, an idle timeout is ignored and the loop reads
		        	// again; otherwise one request is written off per timeout.
		        	if (requestCount > 0) {
		        		Message msg = new Message();
						msg.what = CommandBase.TIMEOUT;	// 超时
						mHandler.sendMessage(msg);
						
						requestCount -= 1;
		        	}
		        } catch (IOException e) {
		        	e.printStackTrace();
		        	// Ends this reader, so getConnection can start a new one on this socket.
		        	mReading.remove(mSock);
		        	
		        	Message msg = new Message();
					msg.what = CommandBase.ERROR;	// 错误
					mHandler.sendMessage(msg);
					
					break;
		        } catch (InterruptedException e) {
					e.printStackTrace();
		        } catch (InvalidPacketException e) {
					Log.e("TcpManager", e.getMessage());
				}
		    }
		}
		
	}
}
