package com.lanravex.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Small helpers shared by the protocol, the tasks and the updater.
 */
public class Tools {

	/**
	 * Lower-case hex MD5 of the text's UTF-8 bytes, e.g. a connection id from host and port.
	 */
	public static String md5(String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			return BytesToHexStr(digest.digest(text.getBytes("UTF-8")), "", 0).toLowerCase();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Upper-case hex of the bytes from start on, joined by separator, e.g. {0x55, 0xAA} with " "
	 * gives "55 AA".
	 */
	public static String BytesToHexStr(byte[] data, String separator, int start) {
		StringBuilder builder = new StringBuilder();
		for (int i = start; i < data.length; i++) {
			if (i > start) builder.append(separator);
			builder.append(String.format("%02X", data[i]));
		}
		return builder.toString();
	}

	/**
	 * The four bytes of value, lowest byte first.
	 */
	public static byte[] int2Bytes(int value) {
		return new byte[] { (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24) };
	}

	/**
	 * Eight '0'/'1' characters, most significant bit first, e.g. 0x05 gives "00000101".
	 */
	public static String byte2bits(byte value) {
		StringBuilder builder = new StringBuilder();
		for (int i = 7; i >= 0; i--) {
			builder.append((value >> i) & 1);
		}
		return builder.toString();
	}

	/**
	 * The manifest's versionName, or "" when the package cannot be read.
	 */
	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * 0 without an active network, 1 with one.
	 */
	public static int checkNet(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected() ? 1 : 0;
	}
}
