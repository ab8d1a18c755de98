/*
 * Plain TCP client: connect() opens a socket to the configured IP and port with a connect and read
 * timeout, send() writes raw bytes, recv() reads one length-prefixed message, and close() shuts
 * the streams and socket. The setters must run before connect(). Failures are reported by return
 * value, with the message kept in errMsg for getErrMsg().
 */
package com.welbera.communication;

import com.welbera.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

/** Socket网络通讯 */
public class SocketComm {

    /** 待连接的服务器IP */
    private String serverIP;
    /** 待连接的服务器端口 */
    private int serverPort;
    /** Socket */
    private Socket socket;
    /** 连接超时 */
    private int timeOut;
    /** 错误信息 */
    private String errMsg = "";

    public void setIP(String serverIP) {
        this.serverIP = serverIP;
    }

    public void setPort(int serverPort) {
        this.serverPort = serverPort;
    }

    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }

    public String getErrMsg() {
        return errMsg;
    }

    private OutputStream os;
    private InputStream is;

    /** 不加密Socket连接 */
    public boolean connect() {
        socket = new Socket();
        // InetSocketAddress resolves the host here; an unresolved address makes socket.connect
        // throw, which is caught and returns false.
        SocketAddress addr = new InetSocketAddress(serverIP, serverPort);
        int timeOutVal=0;
        // timeOut is in seconds and 0 means 60 s. For example, 30 gives 30000 ms for the connect
        // attempt and for each read.
        if(timeOut==0){
            timeOutVal=60*1000;
        }else{
            timeOutVal=timeOut*1000;
        }
        try {
            /** 初始化网络连接 */
            socket.connect(addr,timeOutVal);
            socket.setSoTimeout(timeOutVal);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            errMsg = e.getMessage();
            return false;
        }
    }

    /** Socket发送数据 */
    public boolean send(byte[] outData) {
        // Checks only that connect() has created a socket; a closed or unconnected one reaches
        // write and fails there, with its message in errMsg.
        if (null == socket) {
            LogUtil.logWithInfo("网络未连接", "e", Thread.currentThread().getStackTrace());
            errMsg = "网络未连接";
            return false;
        } else {
            try {
                //发送数据
                this.os = socket.getOutputStream();
                os.write(outData);
                os.flush();
                return true;
            } catch (Exception e) {
                e.getMessage();
                errMsg = e.getMessage();
                return false;
            }
        }
    }

    /** Socket读取数据 */
    public byte[] recv() {
        // Reads one message framed by a two-byte big-endian length and returns those two bytes
        // plus the body; for example, prefix bytes 0x01 0x2C give length 300 and a 302-byte
        // result.
        byte[] ret = null;
        try {

            is = socket.getInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            byte[] rand = new byte[2];
            int resultL = 0;
            //读取数据长度
            if (2 == is.read(rand)) {
                baos.write(rand);
                // (b+256)%256 turns a signed byte into 0..255, so 0xFF (-1) counts as 255 and
                // lengths run from 0 to 65535.
                resultL = ((rand[0]+256)%256<<8 )+ (rand[1]+256)%256;
                //读取数据
                while (resultL > 0) {
                    // Each read asks for at most 1024 bytes and never more than is still owed, so
                    // bytes of a following message are not consumed.
                    int len = is.read(buf, 0, Math.min(buf.length, resultL));
                    // If the stream ends early, the part of the body read so far is returned.
                    if (-1 == len) {
                        break;
                    }
                    resultL -= len;
                    baos.write(buf, 0, len);
                }
                ret = baos.toByteArray();
                return ret;
            } else {
                // Fewer than two bytes from the first read returns null without setting errMsg.
                return null;
            }
        } catch (Exception e) {
            // A read timeout, or a socket still null before connect(), lands here; errMsg takes
            // the exception message and null is returned.
            errMsg = e.getMessage();
            e.printStackTrace();
        }
        return null;
    }

    /** 关闭网络连接 */
    public boolean close() {
        // Each close failure appends its message on its own line, so the result is true only when
        // none failed.
        errMsg = "";
        if (null != is) {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
                errMsg += e.getMessage() + "\n";
            }
        }
        if (null != os) {
            try {
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
                errMsg += e.getMessage() + "\n";
            }
        }
        if (null != socket) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
                errMsg += e.getMessage() + "\n";
            }
        }
        return errMsg.isEmpty();
    }
}
