/*
 * An exception for a failed HTTP exchange; its message never varies.
 */
package com.lanravex.exception;

/**
 * The message is fixed.
 */
public class HttpException extends Exception {
	private static final long serialVersionUID = 1L;

	@Override public String getMessage() {
		return "网络连接异常.";
	}
}
