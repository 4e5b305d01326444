/*
 * Checked exception Base.parse throws for a frame failing validation.
 */
package com.lanravex.exception;

public class InvalidPacketException extends Exception {
	private static final long serialVersionUID = 3203389535255501869L;
	
	@Override public String getMessage() {
		return "无效的数据.";
	}
}
