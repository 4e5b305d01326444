/*
 * Checked exception for an empty field; its message is the given field name followed by a fixed
 * suffix.
 */
package com.lanravex.exception;

public class FiledIsEmptyException extends Exception {
	private static final long serialVersionUID = 2203389535255501869L;
	private String mFieldName = "";
	
	public FiledIsEmptyException(String f) {
		mFieldName = f;
	}
	
	@Override public String getMessage() {
		return this.mFieldName + "不能为空.";
	}
}
