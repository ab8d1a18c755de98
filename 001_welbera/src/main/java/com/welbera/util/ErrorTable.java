/*
 * Maps the numeric status codes of a card reader, PIN pad and EMV kernel to Chinese description
 * texts. The constructor only stores a Context, and getErrorDescription is a plain lookup that
 * needs no earlier setup call.
 */
package com.welbera.util;

import android.content.Context;

import java.util.Hashtable;

/**
 * 错误信息
 * 
 */
public class ErrorTable {
	Context context;

	public ErrorTable(Context context) {
		this.context = context;
	}

	/**
	 * @方法功能说明：根据错误码获取错误信息
	 * @param errorCode 错误码
	 * @return 返回错误码生成的错误信息
	 */
	public String getErrorDescription(int errorCode) {
		// The table is built anew on every call, so each lookup pays for 47 puts. Codes are
		// grouped by high byte: 0x8E.. for reader, file, printer and card errors, 0xCA.. for the
		// PIN pad, 0xC2.. for MAC and crypto, and 0xC1.. for EMV.
		Hashtable<Integer, String> errorTable = new Hashtable<Integer, String>();
		errorTable.put(0x8E00, "读卡器通用错误");
		errorTable.put(0x8E01, "整体指令长度出错(指令长度过短)");
		errorTable.put(0x8E02, "数据域和Lc不相符");
		errorTable.put(0x8E03, "不支持的指令(CLA、INS错误)");
		errorTable.put(0x8E04, "非法参数(P1、P2错误)");
		errorTable.put(0x8E05, "Data域内容有误");
		errorTable.put(0x8E06, "Le不为0");
		errorTable.put(0x8E10, "用户操作超时");
		errorTable.put(0x8E11, "用户取消操作");
		errorTable.put(0x8E12, "收到取消指令后返回的错误码");
		errorTable.put(0x8E13, "该功能读卡器未实现");
		errorTable.put(0x8E20, "文件系统出错");
		errorTable.put(0x8E21, "存取记录超限");
		errorTable.put(0x8E22, "不存在该文件(记录、流水)");
		errorTable.put(0x8E30, "打印机出错");
		errorTable.put(0x8E31, "打印机缺纸");
		errorTable.put(0x8E40, "磁条卡数据错误");
		errorTable.put(0x8E50, "卡片不在位");
		errorTable.put(0x8E51, "卡片上电失败");
		errorTable.put(0x8E52, "卡片下电失败");
		errorTable.put(0x8E53, "卡片未上电");
		errorTable.put(0xCA01, "密码键盘出错");
		errorTable.put(0xCA02, "密钥检验出错");
		errorTable.put(0xCA03, "下装密钥失败");
		errorTable.put(0xCA04, "选择密钥出错");
		errorTable.put(0xC201, "整体指令MAC校验错");
		errorTable.put(0xC202, "整体指令加密解密出错");
		errorTable.put(0xC203, "整体指令计算Mac错");
		errorTable.put(0xC100, "必须的EMV TLV数据缺失");
		errorTable.put(0xC101, "存储满(AIDs列表或者公钥列表已经满)");
		errorTable.put(0xC102, "没有EMV卡片,或者卡片出错");
		errorTable.put(0xC103, "没有共同支持的AID");
		errorTable.put(0xC104, "AID不在共同支持的列表上");
		errorTable.put(0xC105, "DOL数据未配置");
		errorTable.put(0xC106, "RSA密钥未找到");
		errorTable.put(0xC107, "没有可用的RSA密钥");
		errorTable.put(0xC108, "重复的RSA密钥");
		errorTable.put(0xC109, "重复的AID");
		errorTable.put(0xC10A, "应用锁定");
		errorTable.put(0xC10B, "卡片锁定");
		errorTable.put(0xC184, "非接交易失败,但可以通过尝试接触交易");
		errorTable.put(0xC185, "IC卡被插入,但插入被禁用");
		errorTable.put(0xC186, "非接触交易不允许");
		errorTable.put(0xC187, "非接触应答出错");
		errorTable.put(0xC188,
				"支付设备请求返回持卡人认证,但是外部设备控制了读卡器–外部设备应该重新显示,并且重启非接交易处理");
		errorTable.put(0xC18A, "非接交易失败,可以通过走接触,读卡器禁用了接触功能");
		errorTable.put(0xFFFF, "接收数据超时");

		// The int is boxed to Integer for the lookup. A code with no entry, such as 0x8E07 or
		// 0xC189, returns null, so callers must handle a null description.
		return errorTable.get(errorCode);
	}
}
