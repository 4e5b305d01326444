/*
 * Checked exception whose message is always the fixed text in its field.
 */
package com.lanravex.exception;

public class APIException extends Exception {
	private static final long serialVersionUID = 7117264012326002323L;
	private String message = "数据错误";
	
	@Override public String getMessage() {
		return this.message;
	}
}
