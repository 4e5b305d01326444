/*
 * An exception for data that cannot be parsed; its message never varies.
 */
package com.lanravex.exception;

/**
 * The message is fixed.
 */
public class ParseDataException extends Exception {
	private static final long serialVersionUID = 1L;

	@Override public String getMessage() {
		return "数据解析错误.";
	}
}
