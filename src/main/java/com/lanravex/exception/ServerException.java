package com.lanravex.exception;

/**
 * The server answered "success" false; the message is its "errors" text.
 */
public class ServerException extends Exception {
	private static final long serialVersionUID = 1L;

	public ServerException(String errors) {
		super(errors);
	}
}
