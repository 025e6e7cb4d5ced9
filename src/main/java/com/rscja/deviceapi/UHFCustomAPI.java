/*
 * Reads UHF tags whose reply carries the EPC with optional user data, RSSI and antenna, and turns
 * the raw char frame from DeviceAPI into a UHFTAGInfo. One shared instance comes from getInstance.
 * readTagEPCAndTamperAlarm takes either a one-shot inventory frame or the next buffered frame,
 * checks the status in element 0, and passes the frame to ParseEPCAndTamperAlarm, while
 * setEPCAndTamperAlarm configures the reply mode.
 */
package com.rscja.deviceapi;

import android.util.Log;

import com.rscja.utility.StringUtility;
import com.rscja.deviceapi.entity.UHFTAGInfo;

import java.text.DecimalFormat;
import java.util.Arrays;

public class UHFCustomAPI {
	private final static String TAG = StringUtility.LOG_TAG_PREFIX + "UHFUARTUAE";
	/**
	 * Reused by every multi-tag read and overwritten each time, so a frame must be parsed before
	 * the next read.
	 */
	private char[] uhfdata = new char[512];

	private UHFCustomAPI() {
	}

	/**
	 * Frame layout: element 2 holds n, the PC+EPC length, with PC at 3..4, EPC at 5..n+2, user
	 * length at n+3, then user bytes, two RSSI bytes and two antenna bytes; returns null when the
	 * frame is too short.
	 */
	private UHFTAGInfo ParseEPCAndTamperAlarm(char[] data) {
		UHFTAGInfo info = new UHFTAGInfo();

		if (data.length < 3)
			return null;
		int lenEPC = data[2];
		if (lenEPC < 2 || lenEPC + 3 >= data.length)
			return null;
		int len = (int) data[lenEPC + 3];

		int iSTART;
		int iEND;
		if (len > 1) {
			iSTART = lenEPC + 4;
			iEND = iSTART + len;
			char buff[] = Arrays.copyOfRange(data, iSTART, iEND);
			String user = StringUtility.charsToHexString(buff, buff.length);
			info.setUser(user);

			iSTART = iEND + 2;
			iEND = iSTART + 2;

		} else {
			info.setUser("");

			// With no user data, RSSI sits at n+4..n+5 and the antenna at n+6..n+7.
			iSTART = lenEPC + 6;
			iEND = iSTART + 2;
		}
		if (iEND > data.length)
			return null;

		char ant[] = Arrays.copyOfRange(data, iSTART, iEND);
		char rssi[] = Arrays.copyOfRange(data, iSTART - 2, iSTART);
		char pc[] = Arrays.copyOfRange(data, 3, 5);
		char epc[] = Arrays.copyOfRange(data, 5, lenEPC + 3);

		// antenna number is stored little-endian
		StringBuilder stringBuilder = new StringBuilder(String.valueOf((((int) ant[1]) & 0xFF) << 8 | (((int) ant[0]) & 0xFF)));

		String sAnt = stringBuilder.toString();
		String sRssi = StringUtility.charsToHexString(rssi, rssi.length);
		String sEPC = StringUtility.charsToHexString(pc, pc.length);
		String sFTD = StringUtility.charsToHexString(epc, epc.length);

		int sbrssi = Integer.parseInt(sRssi, 16);
		float sfloRSSI;
		// The RSSI word is read big-endian: FC 18 gives 64536, so (65535-64536)/10 = 99.9 and the
		// text "-99.90"; values outside 0..200 become "N/A".
		sfloRSSI = (65535 - sbrssi) / 10f;

		String sbRssi;
		if (sfloRSSI < 200 && sfloRSSI > 0)
			sbRssi = "-" + (new DecimalFormat("##0.00")).format(sfloRSSI);
		else
			sbRssi = "N/A";

		info.setAnt(sAnt);
		info.setRssi(sbRssi);
		info.setPc(sEPC);
		info.setEPC(sFTD);
		return info;
	}

	private static UHFCustomAPI single = null;

	public static synchronized UHFCustomAPI getInstance() {
		if (single == null) {
			synchronized (UHFCustomAPI.class) {
				if (single == null) {
					single = new UHFCustomAPI();
				}
			}
		}
		return single;
	}

	public DeviceAPI getDeviceAPI() {
		return DeviceAPI.getInstance();
	}

	/**
	 * 读取单张标签或读取多张标签EPC
	 * 
	 * @param isSingle
	 *            true：读取单张标签，false：读取多张标签
	 */
	public UHFTAGInfo readTagEPCAndTamperAlarm(boolean isSingle) {
		if (isSingle) {
			char data[] = getDeviceAPI().UHFInventorySingleEPCTIDUSER();
			if (data == null || data[0] != 0) {
				return null;
			} else {
				return ParseEPCAndTamperAlarm(data);
			}
		} else {
			// Cleared so bytes left from a longer earlier frame are not parsed as part of this
			// one.
			for (int i = 0; i < uhfdata.length; i++) {
				uhfdata[i] = 0;
			}
			int re = getDeviceAPI().UHFGetReceived_EX2(uhfdata);
			if (re != -1 && uhfdata[0] == 0) {
				return ParseEPCAndTamperAlarm(uhfdata);
			} else {
				return null;
			}
		}
	}

	/**
	 * 设置EPC + 防拆信息
	 */
	public boolean setEPCAndTamperAlarm() {
		synchronized (this) {
			int r = getDeviceAPI().UHFSetEPCUserMode((char) 0x03, 0x20, 0x01, 0);
			if (r != 0) {
				Log.e(TAG, "setEPCAndTamperAlarm() err :" + r);
				return false;
			}
		}
		return true;
	}
}
