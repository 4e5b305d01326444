/*
 * Mode 1 gives the UDP manager singleton; every other mode gives the TCP one.
 */
package com.lanravex.protocol;

public class Factory {
	
	public static Base getManager(int mode) {
		Base mgr = null;
		switch (mode) {
		case 1:
			mgr = UdpManager.getInstance();
			break;
		default:
			mgr = TcpManager.getInstance();
			break;
		}
		
		return mgr;
	}
}
