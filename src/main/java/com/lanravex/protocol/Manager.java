package com.lanravex.protocol;

import com.lanravex.entity.CrontabInfo;
import com.lanravex.exception.NetworkException;
import com.lanravex.protocol.command.GroupAction;
import com.lanravex.protocol.command.SingleAction;

import java.io.IOException;

/**
 * Every command takes the id returned by connectHost, and an unknown id throws NetworkException.
 * In TcpManager the command methods only send; the reply arrives later through EventListener. Both
 * disconnectHost overloads resolve to the same id, because it is derived from host and port.
 * Positions and enable flags use indices 0 to 11.
 */
public interface Manager {
	
	/**
	 * 开关单个门
	 */
	void execSingleAction(String cxnId, SingleAction cmd) throws NetworkException;
	
	/**
	 * 开多个门或关多个门
	 */
	void execGroupAction(String cxnId, GroupAction cmd) throws NetworkException;
	
	/**
	 * 读定时开关状态
	 */
	void readCrontabAble(String cxnId) throws NetworkException;
	
	/**
	 * 读某个继电器的定时开关时间
	 * @param position 继电器位置 (0~11)
	 * @param password 设备密码
	 */
	void readCrontab(String cxnId, byte position, String password) throws NetworkException;
	
	/**
	 * 读实时时钟
	 */
	void readClock(String cxnId) throws NetworkException;
	
	/**
	 * 写实时时钟
	 */
	void writeClock(String cxnId) throws NetworkException;
	
	/**
	 * 修改控制器IP
	 * @param ip 修改后的新IP地址
	 */
	void writeAddress(String cxnId, String ip) throws NetworkException;
	
	/**
	 * 设置定时开关门
	 */
	void writeCrontab(String cxnId, CrontabInfo crontab) throws NetworkException;
	
	/**
	 * 设置定时使能
	 * @param enable 12个位置是否启用定时开关 (索引: 0~11 对应 第1~12个位置)
	 */
	void writeCrontabAble(String cxnId, boolean[] enable) throws NetworkException;
	
	/**
	 * 读取所有状态
	 */
	void readAllStatus(String cxnId) throws NetworkException;
	
	/**
	 * 连接控制器
	 * @param targetIp 控制器IP地址
	 * @param targetPort 控制器端口
	 * @param password 控制器密码
	 * @param localPort 本地端口
	 */
	String connectHost(String targetIp, int targetPort, String password, int localPort) throws IOException;
	
	/**
	 * 断开控制器连接
	 * @param cxnId 控制器连接ID
	 */
	void disconnectHost(String cxnId);
	
	/**
	 * 断开控制器连接
	 */
	void disconnectHost(String host, int port);
}
