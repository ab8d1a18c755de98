/*
 * Builds and parses the framed byte messages exchanged with the device. A frame is STX, a two-byte
 * total length, a two-byte head-section length, a path byte, a command, FS-separated tag/value
 * fields, optional 8583 data, ETX and an XOR check byte. Callers fill the command, head fields,
 * path and 8583 bytes through the setters, then call packTransData or packFileData. Received
 * frames go through parseTransRecvData into a tag-keyed table, which hashtableToTransResult maps
 * onto a TransResult. Failures return null and leave a reason in errMsg for getErrMsg.
 */
package com.welbera.command;

import com.welbera.transaction.TransResult;
import com.welbera.util.LogUtil;
import com.welbera.util.Util;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * 交易报文的组包与解包
 */
public class DataOperation {
	/**
	 * Holds the last frame built by either pack method; packFileData's parameter of the same name
	 * is the file chunk, not this field.
	 */
	private byte[] packedData;// 组包后的数据
	private String transCommand = "";// 交易指令
	private Hashtable<String, String> headContData = null;
	/**
	 * Only written on failure and never cleared, so after a successful call it still holds the
	 * text of an earlier failure.
	 */
	private String errMsg = "";// 错误提示信息
	/**
	 * Default path byte written at offset 5 by packTransData; packFileData writes 0x31 regardless
	 * of this field.
	 */
	private byte path = 0x31;
	/**
	 * Empty by default, so packTransData appends no 8583 section unless set8583 supplies data.
	 */
	private byte[] data8583 = new byte[0];

	private static final byte STX = 0x02;
	private static final byte ETX = 0x03;
	private static final byte FS = 0x7c;

	public DataOperation() {

	}

	/**
	 * 设置交易指令包头
	 * 
	 * @param command
	 */
	public void setTransCommand(String command) {
		this.transCommand = command;
	}

	/**
	 * 设置HeadCont域
	 * 
	 * @param data
	 */
	public void setHeadCont(Hashtable<String, String> data) {
		this.headContData = data;
	}

	public void setPath(byte path) {
		this.path = path;
	}

	public void set8583(byte[] data8583) {
		this.data8583 = data8583;
	}

	/**
	 * 组包
	 */
	public byte[] packTransData() {
		// Both command and head fields are required; an empty table still passes and yields a
		// frame with no fields.
		if (transCommand.isEmpty()) {
			errMsg = "no command";
			return null;
		} else if (headContData == null) {
			errMsg = "no headcont";
			return null;
		}
		byte[] tempData = new byte[4096];
		int index = 0;
		tempData[index++] = STX;
		// Offsets 1-2 (total length) and 3-4 (head length) are reserved here and filled in once
		// the body length is known.
		index += 2;
		index += 2;
		tempData[index++] = path;
		System.arraycopy(transCommand.getBytes(), 0, tempData, index,
				transCommand.getBytes().length);
		index += transCommand.getBytes().length;
		tempData[index++] = FS;

		// Each field is written as key bytes, GBK value bytes and FS, in Hashtable iteration order
		// rather than insertion order; the whole frame must fit in the 4096-byte buffer or
		// arraycopy throws.
		Iterator iter = headContData.keySet().iterator();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			String value = (String) headContData.get(key);
			LogUtil.logWithInfo("key:" + key + ",value:" + value, "e",
					Thread.currentThread().getStackTrace());
			System.arraycopy(key.getBytes(), 0, tempData, index,
					key.getBytes().length);
			index += key.getBytes().length;
			try {
				System.arraycopy(value.getBytes("GBK"), 0, tempData, index,
						value.getBytes("GBK").length);
				index += value.getBytes("GBK").length;
			} catch (UnsupportedEncodingException e) {
				System.arraycopy(value.getBytes(), 0, tempData, index,
						value.getBytes().length);
				index += value.getBytes().length;
				e.printStackTrace();
			}
			tempData[index++] = FS;
		}

		// headcont部分的长度（不含8583域）
		int headContTotalLen = (index - 3);
		// /判断是否有8583域
		if (data8583 != null && data8583.length > 0) {
			System.arraycopy(data8583, 0, tempData, index, data8583.length);
			index += data8583.length;
		}

		// Total length counts the bytes after the length field up to but not including ETX; head
		// length additionally drops the two head-length bytes and excludes 8583. Example: command
		// "A001" and one field "004"+"100" end at index 18, giving total 15 and head length 13;
		// adding 10 bytes of 8583 makes the total 25 while head length stays 13.
		tempData[1] = Util.getNumHigh(index - 3);
		tempData[2] = Util.getNumLow((index - 3));
		tempData[3] = Util.getNumHigh(headContTotalLen - 2);
		tempData[4] = Util.getNumLow((headContTotalLen - 2));
		// ETX is written before the LRC is computed so that it is included in the XOR, matching
		// what parseTransRecvData checks.
		tempData[index++] = ETX;
		byte LRC = calcLRC(tempData, index);
		tempData[index++] = LRC;

		packedData = new byte[index];
		System.arraycopy(tempData, 0, packedData, 0, index);
		return packedData;
	}

	/**
	 * 组发送文件的数据包
	 */
	public byte[] packFileData(int currentNum, int totalNum, byte[] packedData) {
		if (transCommand.isEmpty()) {
			errMsg = "no command";
			return null;
		}
		byte[] tempData = new byte[4096];
		int index = 0;
		tempData[index++] = STX;
		index += 2;
		index += 2;
		tempData[index++] = 0x31;
		System.arraycopy(transCommand.getBytes(), 0, tempData, index,
				transCommand.getBytes().length);
		index += transCommand.getBytes().length;
		tempData[index++] = FS;
		// Three fixed 0x38 bytes follow the command, then chunk number and chunk count as two
		// bytes each, then the chunk itself.
		tempData[index++] = 0x38;
		tempData[index++] = 0x38;

		tempData[index++] = 0x38;

		tempData[index++] = Util.getNumHigh(currentNum);
		tempData[index++] = Util.getNumLow(currentNum);
		tempData[index++] = Util.getNumHigh(totalNum);
		tempData[index++] = Util.getNumLow(totalNum);
		System.arraycopy(packedData, 0, tempData, index, packedData.length);
		index += packedData.length;
		tempData[index++] = FS;
		// The head section here covers the whole body, so total length is index-3 and head length
		// index-5, leaving no 8583 part when such a frame is parsed.
		int headContTotalLen = index - 3;
		tempData[1] = Util.getNumHigh(headContTotalLen);
		tempData[2] = Util.getNumLow(headContTotalLen);
		tempData[3] = Util.getNumHigh(headContTotalLen - 2);
		tempData[4] = Util.getNumLow(headContTotalLen - 2);
		tempData[index++] = ETX;

		byte LRC = calcLRC(tempData, index);
		tempData[index++] = LRC;
		this.packedData = new byte[index];
		System.arraycopy(tempData, 0, this.packedData, 0, index);
		return this.packedData;
	}

	/**
	 * 求出LRC
	 */
	private byte calcLRC(byte[] msg, int len) {
		// XORs bytes 1 to len-1, skipping STX; callers pass a length ending just after ETX, so the
		// LRC byte itself is excluded.
		int count = 0;
		byte retLRC = 0;
		// Returns 0 for null or zero length, and callers compare that like any other LRC value.
		if (msg == null || len == 0) {
			errMsg = "LRC error";
			return retLRC;
		}
		// count从1开始，跳过STX
		for (count = 1; count < len; count++)
			retLRC ^= msg[count];
		return retLRC;
	}

	/**
	 * 解包
	 */
	public Hashtable<String, byte[]> parseTransRecvData(byte[] recvData) {
		// Eight bytes is the minimum frame; ETX must be second to last, with the LRC last.
		if (recvData.length < 8) {
			errMsg = "receivced data's length error,current data length:"
					+ recvData.length;
			return null;
		} else if (recvData[0] != STX) {
			errMsg = "STX error";
			return null;
		} else if (recvData[recvData.length - 2] != ETX) {
			errMsg = "ETX error";
			return null;
		}

		Hashtable<String, byte[]> recvDataTable = new Hashtable<String, byte[]>();
		// 获取整包的长度
		int totalLen = Util.getInteger(recvData[1], recvData[2]);
		// The length field excludes STX, the two length bytes, ETX and LRC, hence the five bytes.
		if (totalLen != (recvData.length - 5)) {
			errMsg = "match data length fail";
			return null;
		}
		// headcont部分的长度须落在整包范围内
		int headContLen = Util.getInteger(recvData[3], recvData[4]);
		// The head section starts at offset 5 and must end inside the body; totalLen-2 is the
		// limit because the head-length bytes count in the total.
		if (headContLen < 5 || headContLen > totalLen - 2) {
			errMsg = "match data length fail";
			return null;
		}
		// 计算收到包的LRC，看与包尾的LRC是否一致
		byte LRC = this.calcLRC(recvData, recvData.length - 1);
		// A mismatch falls through to the "LRC error" return at the end.
		if (LRC == recvData[recvData.length - 1]) {
			byte[] sourceData;
			int index = 5;
			// 获取一级目录
			sourceData = new byte[1];
			sourceData[0] = recvData[index++];
			// The path byte goes under "000" and the next four bytes under "001", so the command
			// is taken to be exactly four bytes.
			recvDataTable.put("000", sourceData);

			// 获取命令
			sourceData = new byte[4];
			System.arraycopy(recvData, index, sourceData, 0, 4);
			LogUtil.logWithInfo("command:" + new String(sourceData), "i",
					Thread.currentThread().getStackTrace());
			recvDataTable.put("001", sourceData);
			index += 4;
			index++;// 跳过命令后的分隔符
			byte[] tag = new byte[3];
			// Reads a 3-byte tag and its value up to the next FS until offset headContLen+5; a
			// missing FS or truncated tag stops the loop and keeps fields read so far, and a
			// repeated tag overwrites the earlier value.
			while (index < (headContLen + 5)) {
				if (index + 3 > recvData.length) {
					break;
				}
				System.arraycopy(recvData, index, tag, 0, 3);
				index += 3;
				int findRet = Util.byteFind(recvData, index, FS);
				if (findRet == -1) {
					break;
				}
				int dataLen = findRet - index;
				sourceData = new byte[dataLen];
				System.arraycopy(recvData, index, sourceData, 0, dataLen);
				index += (sourceData.length + 1);
				recvDataTable.put(new String(tag), sourceData);
			}

			// 获取8583
			int data8583Length = Util
					.getInteger(recvData[1], recvData[2]) - headContLen - 2;
			// Whatever follows the head section is the 8583 part, totalLen minus head length minus
			// the two head-length bytes, stored under the key "F55".
			if (data8583Length > 0) {
				sourceData = new byte[data8583Length];
				System.arraycopy(recvData, headContLen + 5, sourceData, 0,
						data8583Length);
				recvDataTable.put("F55", sourceData);
			}

			return recvDataTable;
		}

		errMsg = "LRC error";
		return null;
	}

	public TransResult hashtableToTransResult(Hashtable<String, byte[]> hashTable) {
		TransResult transResult = new TransResult();
		// A null table, as returned by a failed parse, becomes a result with error code 61697
		// rather than an exception.
		if (hashTable == null) {
			transResult.setErrCode(61697);
			transResult.setErrMsg("Hashtable null");
		} else {
			// Each known tag is decoded with the platform default charset; absent tags leave the
			// matching field unset.
			if (hashTable.containsKey("004"))// 金额
			{
				byte[] keyValue = hashTable.get("004");
				transResult.setAmount(new String(keyValue));
			}
			if (hashTable.containsKey("037"))// 系统检索编号
			{
				byte[] keyValue = hashTable.get("037");
				transResult.setRetrievalNumber(new String(keyValue));
			}
			if (hashTable.containsKey("041"))// 终端号
			{
				byte[] keyValue = hashTable.get("041");
				transResult.setTerminalNumber(new String(keyValue));
			}
			if (hashTable.containsKey("042"))// 商户号
			{
				byte[] keyValue = hashTable.get("042");
				transResult.setMerchantNumber(new String(keyValue));
			}

			if (hashTable.containsKey("002"))// 银行卡号
			{
				byte[] keyValue = hashTable.get("002");
				transResult.setCardNumber(new String(keyValue));
			}
			if (hashTable.containsKey("012"))// 交易时间
			{
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
						"yyMMddHHmmss");
				byte[] keyValue = hashTable.get("012");
				String date = new String(keyValue);

				// With "013" present, "012" and "013" are joined and parsed as yyMMddHHmmss, a
				// six-digit date then a six-digit time; otherwise "012" alone is parsed as yyMMdd.
				if (hashTable.containsKey("013")) {
					keyValue = hashTable.get("013");
					date += new String(keyValue);
					transResult.setTransDate(Util.StringToDate(date,
							simpleDateFormat.toPattern()));
				} else {
					simpleDateFormat.applyPattern("yyMMdd");
					transResult.setTransDate(Util.StringToDate(date,
							simpleDateFormat.toPattern()));
				}
			}
			if (hashTable.containsKey("908"))// 交易类型
			{
				byte[] keyValue = hashTable.get("908");
				transResult.setTransName(new String(keyValue));
			}
		}
		return transResult;
	}

	/**
	 * 获取错误信息
	 */
	public String getErrMsg() {
		return errMsg;
	}
}
