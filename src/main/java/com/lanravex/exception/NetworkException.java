/*
 * Checked exception for an unknown connection or failed send.
 */
package com.lanravex.exception;

public class NetworkException extends Exception {
	private static final long serialVersionUID = 3203389535255501869L;
	
	@Override public String getMessage() {
		return "设备连接异常.";
	}
}
