/*
 * An exception thrown when sign-in is refused; its message never varies.
 */
package com.lanravex.exception;

/**
 * The message is fixed.
 */
public class AuthFailureException extends Exception {
	private static final long serialVersionUID = 1L;

	@Override public String getMessage() {
		return "认证失败.";
	}
}
