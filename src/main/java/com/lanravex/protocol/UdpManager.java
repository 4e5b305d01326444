/*
 * Keeps one UDP socket for each device host and port, sends command frames over it, and runs a
 * background thread for each socket that reads replies. connectHost opens the socket and returns
 * an id, an MD5 of server and port, which every later call passes in. Each read or write method
 * builds a frame from a command class, most of them stamped with the current device's address, and
 * hands it to sendData. Replies from the recorded host go to parse, and send failures, receive
 * errors and timeouts are posted to mHandler as ERROR or TIMEOUT messages. requestCount is shared
 * by the senders and the receive threads and counts requests still waiting for a reply or a
 * timeout.
 */
package com.lanravex.protocol;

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
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class UdpManager extends Base
{
    // 保存连接
    private HashMap<String,DatagramSocket> mConnections = new HashMap<String, DatagramSocket>();
    /**
     * The host and port each socket sends to; replies from any other address are dropped.
     */
    private Map<DatagramSocket, InetSocketAddress> mRemotes = Collections.synchronizedMap(new HashMap<DatagramSocket, InetSocketAddress>());

    /**
     * A single shared instance is created when the class loads; the private constructor stops any
     * other from being made.
     */
    private static UdpManager ourInstance = new UdpManager();
    public static UdpManager getInstance() {
        return ourInstance;
    }

    /**
     * The sockets that have a receive thread, so that each socket gets one.
     */
    private Set<DatagramSocket> mReading = Collections.synchronizedSet(new HashSet<DatagramSocket>());
    /**
     * Counts requests sent but not yet retired by a reply or a timeout. sendData adds one per
     * frame, and the receive thread subtracts one per accepted reply and one per 5-second timeout
     * while the count is above zero. Replies are only counted, never matched to a particular
     * request.
     */
    private int requestCount = 0;

    private UdpManager() {
    }

    /**
     * Returns the existing id without opening anything when the pair is already connected, so
     * localPort only matters the first time. Otherwise it resolves the host, which throws
     * UnknownHostException for an unknown name. It binds a socket to localPort, which throws if
     * the port cannot be bound. It sets a 5000 ms receive timeout so the receive thread wakes up
     * to report timeouts.
     */
    @Override
    public String connectHost(String server, int port, String pwd, final int localPort) throws IOException {
        String connId = Tools.md5(String.format("%s%d", server, port));
        if(!mConnections.containsKey(connId)) {
            InetSocketAddress remote = new InetSocketAddress(InetAddress.getByName(server), port);
            DatagramSocket sock = new DatagramSocket(localPort);
            sock.setSoTimeout(5000);
            // The remote and the reading mark are recorded before the thread starts. The thread's
            // first reply check then already knows the remote, and getConnection will not start a
            // second receiver.
            mRemotes.put(sock, remote);
            mReading.add(sock);

            Thread thread = new Thread(new RecvThread(sock));
            thread.start();

            // The id is stored only once the thread is running; if resolving or binding threw
            // earlier, nothing is recorded.
            mConnections.put(connId, sock);
        }
        return connId;
    }

    @Override
    public void disconnectHost(String server, int port)
    {
        // Recomputes the same MD5 id that connectHost returned for this pair.
        String connId = Tools.md5(String.format("%s%d", server, port));
        disconnectHost(connId);
    }

    /**
     * Unknown ids are ignored, so a second call does nothing. The socket's mReading entry is left
     * for the receive thread to clear when its receive fails on the closed socket.
     */
    @Override
    public void disconnectHost(String connId)
    {
        if(mConnections.containsKey(connId)) {
            DatagramSocket sock = mConnections.get(connId);
            sock.close();
            mRemotes.remove(sock);
            mConnections.remove(connId);
        }
    }

    /**
     * Throws NetworkException for an id that was never connected, has been disconnected, or was
     * dropped by sendData after a failed send.
     */
    private DatagramSocket getConnection(String connectionId) throws NetworkException
    {
        DatagramSocket sock = null;
        if(mConnections.containsKey(connectionId)) {
            sock = mConnections.get(connectionId);
        }
        else {
            throw new NetworkException();
        }

        // Starts a new receiver after this socket's previous one exited on an I/O error.
        if(mReading.add(sock)) {
            Thread thread = new Thread(new RecvThread(sock));
            thread.start();
        }

        return sock;
    }

    /**
     * Compares only the sender's IP address with the recorded remote, not its port. When no remote
     * is recorded, as after disconnectHost removes it, every packet passes.
     */
    private boolean isFromRemote(DatagramSocket sock, DatagramPacket dp)
    {
        InetSocketAddress remote = mRemotes.get(sock);
        return remote == null || remote.getAddress().equals(dp.getAddress());
    }

    /**
     * Sends one frame to the socket's recorded remote. On a send failure it posts ERROR, forgets
     * the id so later calls throw NetworkException, and rethrows. The socket stays open and its
     * mRemotes and mReading entries remain.
     */
    private void sendData(String connectionId, byte[] data) throws NetworkException
    {
        DatagramSocket sock = getConnection(connectionId);
        try {
            DatagramPacket dp = new DatagramPacket(data, data.length, mRemotes.get(sock));
            sock.send(dp);
            // The count is raised only after send returns, so a failed send adds nothing to it.
            requestCount++;
        }catch (IOException e) {
            e.printStackTrace();

            Message msg = new Message();
            msg.what = CommandBase.ERROR;
            mHandler.sendMessage(msg);
            mConnections.remove(connectionId);
            throw new NetworkException();
        }
    }

    @Override
    public void readAllStatus(String connId) throws NetworkException
    {
        ReadAllStatusResult cmd = new ReadAllStatusResult();
        // setDeviceAddress parses getCode as hex, so a code that is not hex throws
        // NumberFormatException here, before anything is sent.
        cmd.setDeviceAddress(MyApplication.getInstance().getCurrentDevice().getCode());

        sendData(connId, cmd.getRawData());
    }

    /**
     * Sends the caller's frame as built. Unless the caller set a device address, fillAddress
     * writes zeros, or 0xAA when the root address is in use.
     */
    @Override
    public void execSingleAction(String connId, SingleAction cmd) throws NetworkException
    {
        sendData(connId, cmd.getRawData());
    }

    /**
     * Same as execSingleAction, for a group frame.
     */
    @Override
    public void execGroupAction(String connId, GroupAction cmd) throws NetworkException
    {
        sendData(connId, cmd.getRawData());
    }

    @Override
    public void readCrontabAble(String connId) throws NetworkException
    {
        ReadCrontabAble cmd = new ReadCrontabAble();
        cmd.setDeviceAddress(MyApplication.getInstance().getCurrentDevice().getCode());

        sendData(connId, cmd.getRawData());
    }

    @Override
    public void readCrontab(String connId, byte position, String pwd) throws NetworkException
    {
        ReadCrontab cmd = new ReadCrontab();
        // position selects the task: ReadCrontab writes READ_TASK_BEGIN plus position into byte 8.
        cmd.setPosition(position);
        cmd.setPassword(pwd);
        cmd.setDeviceAddress(MyApplication.getInstance().getCurrentDevice().getCode());

        sendData(connId, cmd.getRawData());
    }

    @Override
    public void readClock(String connId) throws NetworkException
    {
        ReadClock cmd = new ReadClock();
        cmd.setDeviceAddress(MyApplication.getInstance().getCurrentDevice().getCode());
        sendData(connId, cmd.getRawData());
    }

    @Override
    public void writeClock(String connId) throws NetworkException
    {
        // WriteClock stamps the phone's current local time into the frame when getRawData runs.
        WriteClock cmd = new WriteClock();
        cmd.setDeviceAddress(MyApplication.getInstance().getCurrentDevice().getCode());
        sendData(connId, cmd.getRawData());
    }

    @Override
    public void writeAddress(String connId, String address) throws NetworkException
    {
        // No device address is set, because WriteAddress always sends to the all-0xAA address. A
        // malformed address makes getRawData throw IllegalArgumentException, which passes out of
        // this method uncaught because sendData is never reached.
        WriteAddress cmd = new WriteAddress();
        cmd.setAddress(address);
        sendData(connId, cmd.getRawData());
    }

    @Override
    public void writeCrontab(String connId, CrontabInfo info) throws NetworkException
    {
        WriteCrontab cmd = new WriteCrontab();
        cmd.setCrontabData(info);
        cmd.setDeviceAddress(MyApplication.getInstance().getCurrentDevice().getCode());
        sendData(connId, cmd.getRawData());
    }

    @Override
    public void writeCrontabAble(String connId, boolean[] status) throws NetworkException
    {
        WriteCrontabAble cmd = new WriteCrontabAble();
        cmd.setStatus(status);
        cmd.setDeviceAddress(MyApplication.getInstance().getCurrentDevice().getCode());
        sendData(connId, cmd.getRawData());
    }

    /**
     * 接收数据线程
     */
    private class RecvThread implements Runnable
    {
        private DatagramSocket mSock = null;
        public RecvThread(DatagramSocket sock)
        {
            mSock = sock;
        }

        @Override
        public void run()
        {
            // One 256-byte buffer and one packet are reused for every receive; receive cuts a
            // longer datagram to the buffer size.
            byte[] revBuffer = new byte[256];
            DatagramPacket dp = new DatagramPacket(revBuffer, revBuffer.length);
            while (true) {
                try {
                    mSock.receive(dp);  // 超时会抛异常
                    // Empty datagrams and ones from another host are dropped without changing
                    // requestCount.
                    if(dp.getLength() > 0 && isFromRemote(mSock, dp)) {
                        parse(revBuffer, dp.getLength());
                        requestCount--;
                    }
                    Thread.sleep(10);

                }
                catch (SocketTimeoutException se) {
                    // Each 5-second timeout with requests outstanding reports one TIMEOUT and
                    // retires one request; with none outstanding, timeouts are silent.
                    if(requestCount > 0) {
                        Message msg = new Message();
                        msg.what = CommandBase.TIMEOUT;
                        mHandler.sendMessage(msg);
                        requestCount--;
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                    // getConnection may start a new receiver on this socket. Closing the socket in
                    // disconnectHost also ends the thread here.
                    mReading.remove(mSock);

                    // 连接超时，断开远程连接时有异常
                    Message msg = new Message();
                    msg.what = CommandBase.ERROR;
                    mHandler.sendMessage(msg);
                    return;
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
                catch (InvalidPacketException e) {
                    // A malformed reply is logged and the loop keeps reading. Because parse threw
                    // before the decrement, requestCount is left unchanged.
                    Log.e("UdpManager", e.getMessage());
                }
            }
        }
    }
}
