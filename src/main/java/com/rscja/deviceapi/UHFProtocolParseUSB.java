/*
 * Parses USB reader replies into UHFTAGInfo objects: DeviceAPI first unwraps each raw reply, then
 * each tag record goes to the inherited parserUhfTagBuff_EPC_TID_USER. getInstance and
 * getInstance_2 return one shared instance. Both parsers throw IllegalArgumentException on null or
 * empty input and return null on a failed status.
 */
package com.rscja.deviceapi;

import com.rscja.utility.StringUtility;
import com.rscja.deviceapi.entity.UHFTAGInfo;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * USB 接口 取到数据后的协议解析
 * 
 */
public class UHFProtocolParseUSB extends UHFProtocolParse {

	/**
	 * 获取实现的分析类
	 */
	public static UHFProtocolParse getInstance() {
		return getInstance_2();
	}

	private static UHFProtocolParseUSB single = null;

	public static synchronized UHFProtocolParseUSB getInstance_2() {
		if (single == null) {
			synchronized (UHFProtocolParseUSB.class) {
				if (single == null) {
					single = new UHFProtocolParseUSB();
				}
			}
		}
		return single;
	}

	/**
	 * 从单卡操作中获取标签信息（单次盘存）
	 * 
	 * @return 返回单张标签
	 */
	@Override
	public UHFTAGInfo parseInventorySingleTagData(byte[] data) {

		if (data == null || data.length == 0)
			throw new IllegalArgumentException();

		byte _data[] = DeviceAPI.getInstance().UHFInventorySingleRecvData(data, data.length);
		PrintLog("解析后的数据:");
		PrintLog(data);
		if (_data == null || _data.length <= 0)
			return null;

		// Byte 0 is the status (0 means success) and byte 1 the record length, so a length of 16
		// copies bytes 2..17.
		if (_data[0] == 0 && _data.length > 1) {
			int epc_len = (_data[1] & 0xFF) + 2;
			return parserUhfTagBuff_EPC_TID_USER(Arrays.copyOfRange(_data, 2, epc_len));
		}
		return null;
	}

	/**
	 * 读取标签 解析标签
	 */
	@Override
	public ArrayList<UHFTAGInfo> parseReadTagDataEPC_TID_USER(byte[] data) {
		if (data == null || data.length == 0)
			throw new IllegalArgumentException();

		byte _data[] = DeviceAPI.getInstance().UHFUSBGetTagsDataRecvData(data, data.length);
		if (_data == null || _data.length < 2)
			return null;
		PrintLog("parseReadTagDataEPC_TID_USER  data[0]" + _data[0]);
		ArrayList<UHFTAGInfo> tagList = new ArrayList<UHFTAGInfo>();
		if (_data[0] == 0) {
			int lenData = _data[1] & 0xFF;
			PrintLog("parseReadTagDataEPC_TID_USER len:" + (lenData + 2));
			if (_data.length < (lenData + 4))
				return null;
			// Keeps lenData+2 bytes: byte 0 is the tag count and byte 1 the first record's length.
			byte[] _DataArray = Arrays.copyOfRange(_data, 2, lenData + 4);
			PrintLog("parseReadTagDataEPC_TID_USER Data:");
			PrintLog(_DataArray, _DataArray.length);

			int begin = 0;
			int end = 0;

			int tagCount = _DataArray[0] & 0xFF;
			// each tag record is preceded by its length byte
			begin = 1 + 1;
			end = begin + (_DataArray[1] & 0xFF);
			PrintLog("parseReadTagDataEPC_TID_USER 标签个数：" + tagCount);
			// Stops after tagCount records or when a record would run past the data; with a first
			// length of 12 the record is bytes 2..13, byte 14 gives the next length, and so on.
			for (int i = 0; i < tagCount && _DataArray.length >= end; i++) {
				byte[] arr = Arrays.copyOfRange(_DataArray, begin, end);
				UHFTAGInfo info = parserUhfTagBuff_EPC_TID_USER(arr);
				if (info != null)
					tagList.add(info);

				int tagLen = end < _DataArray.length ? _DataArray[end] & 0xFF : 0;
				begin = end + 1;
				end = begin + tagLen;
				PrintLog("parseReadTagDataEPC_TID_USER Data:");
				PrintLog("第" + i + "张标签：" + (info != null ? info.getEPC() : ""));
			}
		}

		// An empty result is returned as null, not as an empty list.
		if (tagList.size() > 0) {
			return tagList;
		} else {
			return null;
		}
	}

	/**
	 * 读标签的数据
	 */
	@Override
	public byte[] getReadTagSendData() {
		// A new command array is built from this fixed hex string on each call.
		String datastr = "A55A0008EBE30D0A";
		byte[] cmdDatas = StringUtility.hexStringToBytes(datastr);
		return cmdDatas;
	}

}
