/*
 * Blocking TCP client for the payment host. It is built with a host, a port and a connect timeout.
 * Call connect first, because send, recive and close all work on the socket field that connect
 * creates. Then send raw bytes, read length-prefixed replies, and close.
 */
package com.welbera.vi218saidl.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * 与支付主机的TCP连接。报文以两字节长度（高字节在前）开头，接收时按该长度读完整包，返回含长度的整包。
 */
public class TcpUtil {
    private static final String TAG = "TcpUtil";
    private String host;
    private int port;
    private int timeout;
    private Socket socket;

    public TcpUtil(String host, int port, int timeout) {
        this.host = host;
        this.port = port;
        this.timeout = timeout;
    }

    public boolean connect() {
        try {
            socket = new Socket();
            // The connect timeout is in milliseconds; a refused or timed-out connect returns false
            // instead of throwing.
            socket.connect(new InetSocketAddress(host, port), timeout);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "connect: " + e.getMessage());
            return false;
        }
    }

    public void send(byte[] data) throws IOException {
        OutputStream out = socket.getOutputStream();
        out.write(data);
        out.flush();
    }

    /**
     * 接收一包，超时或连接关闭时返回null
     */
    public byte[] recive(int timeout) {
        try {
            // The read timeout stays set on the socket for later reads; when it expires, the read
            // throws SocketTimeoutException, an IOException, so the method returns null.
            socket.setSoTimeout(timeout);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // readUnsignedShort reads two bytes, high byte first, giving 0..65535. The header is
            // written back so the caller gets the whole frame: 00 02 11 22 gives length 2 and a
            // four-byte result.
            int length = in.readUnsignedShort();
            byte[] data = new byte[2 + length];
            data[0] = (byte) (length >> 8);
            data[1] = (byte) length;
            // readFully blocks until all length bytes arrive; if the stream ends first it throws
            // EOFException, which also yields null.
            in.readFully(data, 2, length);
            return data;
        } catch (IOException e) {
            Log.e(TAG, "recive: " + e.getMessage());
            return null;
        }
    }

    /**
     * 主机连续应答两包（先受理、后结果），返回第二包；任一包未收到时返回null
     */
    public byte[] reciveTwice(int timeout) {
        byte[] first = recive(timeout);
        return first == null ? null : recive(timeout);
    }

    public void close() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "close: " + e.getMessage());
        }
    }
}
