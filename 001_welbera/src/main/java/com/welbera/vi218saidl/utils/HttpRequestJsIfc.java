/*
 * Sends one hex-encoded message to a payment host over TCP and returns the reply. The constructor
 * keeps the hex text and a mode. transactionRequest decodes the text, connects, and sends. It then
 * reads one reply, or two back-to-back replies when the mode is 2, and closes the socket.
 */
package com.welbera.vi218saidl.utils;

import android.util.Log;

import com.welbera.util.Util;

import java.net.SocketException;

/**
 * 区分函数直连与多次连续请求
 */

public class HttpRequestJsIfc {
    private TcpUtil client = null;
    private byte[] data = null;
    private int timeout = 60;
    /**
     * The payment host. The system properties vi218.payhost and vi218.payport point it elsewhere,
     * such as a host on this machine.
     */
    private String uriAPI = System.getProperty("vi218.payhost", "203.0.113.10");
    private int port = Integer.getInteger("vi218.payport", 31200);

    private byte[] msgData = null;
    private int times ;
    private String sendData ;
    private String tpdu;
    private static final String TAG = "HttpRequestJsIfc";

    public HttpRequestJsIfc(String sendData, int times) {
        this.times = times;
        this.sendData = sendData;
    }

    public String transactionRequest()throws Exception{
        // This is null when sendData has odd length or a non-hex character.
        msgData = StringToBytes(sendData);

        Log.d(TAG, "run: =msgData长度=" + String.valueOf(msgData.length));
        // The timeout field is in seconds, so 60 becomes 60000 ms here and for each receive.
        client = new TcpUtil(uriAPI,port,timeout*1000);//构造要连接的socket连接对象

        //建立连接
        boolean m_connect = client.connect();
        if (!m_connect){
            throw new SocketException("网络连接失败");
        }
        Log.d(TAG,"连接成功");
        //消息 tpdu+报文内容
        client.send(msgData);
        if (2 == times){//函数2连续两次发送接收使用这种方式
            data = client.reciveTwice(timeout*1000);
        }else {
            data = client.recive(timeout*1000);

        }
        client.close();
        String result_data = null;
        // result_data stays null when nothing was received.
        if (data != null){
            Log.d("result_data = ", Util.BytesToString(data));
            result_data = Util.BytesToString(data);
        }
        return result_data;
    }

    private byte[] StringToBytes(String data){
        // Upper-casing lets lowercase a-f through, and trimming drops surrounding spaces before
        // the length check.
        String hexString=data.toUpperCase().trim();
        if (hexString.length()%2!=0) {
            return null;
        }
        byte[] retData=new byte[hexString.length()/2];
        // Each pass consumes two characters: the i++ inside the body plus the loop's own
        // increment.
        for(int i=0;i<hexString.length();i++)
        {
            int int_ch;  // 两位16进制数转化后的10进制数

            char hex_char1 = hexString.charAt(i); ////两位16进制数中的第一位(高位)
            if(hex_char1 >= '0' && hex_char1 <= '9')
                int_ch = (hex_char1-48)*16;   //// 0 的Ascll - 48
            else
            if(hex_char1 >= 'A' && hex_char1 <= 'F')
                int_ch = (hex_char1-55)*16; //// A 的Ascll - 65
            else
                return null;
            i++;

            char hex_char2 = hexString.charAt(i); ///两位16进制数中的第二位(低位)
            if(hex_char2 >= '0' && hex_char2 <= '9')
                int_ch += (hex_char2-48); //// 0 的Ascll - 48
            else
            if(hex_char2 >= 'A' && hex_char2 <= 'F')
                int_ch += hex_char2-55; //// A 的Ascll - 65
            else
                return null;

            // Here i points at the low digit, which is odd, so i/2 is the byte index; e.g. "1A"
            // gives i=1, index 0, value 1*16+10=26.
            retData[i/2]=(byte)int_ch;/// 将转化后的数放入Byte里
        }
        return retData;
    }
}
