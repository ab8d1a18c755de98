/*
 * Holds one client TLS connection to a server chosen through the setters, using key and trust
 * material loaded as keystores from an app asset file. Host, port and asset file name must be set
 * before connect(), which builds an SSLContext, opens the socket and sets a read timeout. send()
 * and recv() then write and read through buffered wrappers of that socket, and close() releases
 * them. Each operation reports failure through the errMsg string returned by getErrMsg(). recv()
 * also starts a TimeOutRunnable thread that counts seconds until recv signals it through the
 * isStop flag.
 */
package com.welbera.communication;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.welbera.util.LogUtil;
import com.welbera.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/** SSL网络通讯 */
public class SSLComm {

    /** 客户端密钥管理器 */
    private static final String CLIENT_KEY_MANAGER = "X509";
    /** 客户端信任管理器 */
    private static final String CLIENT_TRUST_MANAGER = "X509";
    /** 超时时间 */
    private static final int TIMEOUT_VALUE = 60;
    /** 待连接的服务器IP */
    private String serverIP = "";
    /** 待连接的服务器端口 */
    private int serverPort = 0;
    /** 客户端密钥库密码 */
    private String CLIENT_KET_PASSWORD = "123456";
    /** 客户端信任库密码 */
    private String CLIENT_TRUST_PASSWORD = "123456";
    /** 采用的协议 */
    private String CLIENT_AGREEMENT = "TLS";
    /** 客户端密钥库类型 */
    private String CLIENT_KEY_KEYSTORE = "BKS";
    /** 客户端信任库类型 */
    private String CLIENT_TRUST_KEYSTORE = "BKS";
    /** 客户端密钥文件名 */
    private String BKS_FILE_NAME = "";
    /** SSL客户端Socket */
    private SSLSocket Client_sslSocket = null;
    /** 上下文 */
    private Context context;
    /** 错误消息 */
    private String errMsg = "";
    /** 初始化上下文 */
    public SSLComm(Context context){
        // The context is used only in connect(), to reach the asset manager that supplies the
        // keystore file.
        this.context=context;
    }
    /** 设置通信IP */
    public void setIP(String IP){this.serverIP=IP;}
    /** 设置通信端口 */
    public void setPort(int Port){this.serverPort=Port;}
    /** 设置客户端密钥库密码 */
    public void setClientKetPassword(String password){this.CLIENT_KET_PASSWORD=password;}
    /** 设置客户端信任库密码 */
    public void setClientTrustPassword(String password){this.CLIENT_TRUST_PASSWORD=password;}
    /** 设置采用的协议 */
    public void settSSLAgreement(String agreement){this.CLIENT_AGREEMENT=agreement;}
    /** 设置客户端密钥库类型 */
    public void setSSLKeyStoreInstance(String KeyStoreInstance){this.CLIENT_KEY_KEYSTORE=KeyStoreInstance;}
    /** 设置客户端信任库类型 */
    public void setSSLTrustStoreInstance(String TrustStoreInstance){this.CLIENT_TRUST_KEYSTORE=TrustStoreInstance;}
    /** 设置客户端密钥库文件名 */
    public void setBKSFileName(String fileName){this.BKS_FILE_NAME=fileName;}

    /** 处理网络超时 */
    private boolean isReset=false;
    /**
     * isReset, isStop and isTimeOut are plain fields shared between recv() on the caller's thread
     * and the TimeOutRunnable thread it starts.
     */
    private boolean isStop=false;
    private boolean isTimeOut=false;

    /**
     * Counts whole seconds by sleeping 1000 ms per step, and sets isTimeOut once TIMEOUT_VALUE
     * (60) steps have passed. A true isReset restarts the count at zero. A true isStop ends the
     * loop early and clears the flag again.
     */
    class TimeOutRunnable implements Runnable{
        @Override
        public void run() {
            int i=0;
            while (i<TIMEOUT_VALUE){
                if(isReset)
                    i=0;
                if(!isStop){
                    try {
                        Thread.sleep(1000);
                        // An interrupted sleep skips the increment, so that second is not counted.
                        i++;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }else{
                    isStop=false;
                    break;
                }
            }
            // The loop ends either by reaching the count or by the isStop break, and only the
            // first leaves i at TIMEOUT_VALUE.
            if(i>=TIMEOUT_VALUE){
                isTimeOut=true;
            }
        }
    }

    /** 连接服务器 */
    public boolean connect() {
        /** 判断IP是否设置 */
        if(serverIP.isEmpty()){
            // The checks run in this order and the first failure wins: with both IP and port
            // unset, only the IP message is stored.
            errMsg="未设置IP地址";return false;
        }else if (serverPort==0){
            errMsg="未设置端口号";return false;
        }else if(BKS_FILE_NAME.isEmpty()){
            errMsg="未设置证书文件";return false;
        }
        try {
            AssetManager am = context.getResources().getAssets();
            // Both factory algorithms are X509, and the protocol is TLS unless settSSLAgreement
            // changed it; an unknown name throws NoSuchAlgorithmException and connect returns
            // false.
            SSLContext sslContext = SSLContext.getInstance(CLIENT_AGREEMENT);
            KeyManagerFactory keyManager = KeyManagerFactory.getInstance(CLIENT_KEY_MANAGER);
            TrustManagerFactory trustManager = TrustManagerFactory
                    .getInstance(CLIENT_TRUST_MANAGER);

            // Both store types default to BKS. Both stores are loaded from the same asset file
            // named by BKS_FILE_NAME, the first with the key password and the second with the
            // trust password.
            KeyStore kks = KeyStore.getInstance(CLIENT_KEY_KEYSTORE);
            KeyStore tks = KeyStore.getInstance(CLIENT_TRUST_KEYSTORE);

            //assets中的客户端密钥证书
            kks.load(am.open(BKS_FILE_NAME),
                    CLIENT_KET_PASSWORD.toCharArray());

            //assets中的客户端信任证书
            tks.load(am.open(BKS_FILE_NAME),
                    CLIENT_TRUST_PASSWORD.toCharArray());

            // The key password is given again here to unlock the private key entries; a wrong one
            // throws UnrecoverableKeyException.
            keyManager.init(kks, CLIENT_KET_PASSWORD.toCharArray());
            trustManager.init(tks);
            // Passing null as the SecureRandom lets the SSLContext use its default source.
            sslContext.init(keyManager.getKeyManagers(),
                    trustManager.getTrustManagers(), null);
            SocketFactory factory = sslContext.getSocketFactory();
            // createSocket connects to serverIP and serverPort at once, so host lookup and
            // connection failures arrive as IOException.
            Client_sslSocket = (SSLSocket) factory.createSocket(serverIP, serverPort);
            if(Client_sslSocket==null){
                errMsg="创建连接失败";
                LogUtil.logWithInfo("Client_sslSocket == null", "e", Thread.currentThread().getStackTrace());
                return false;
            }
            // Reads on this socket then throw SocketTimeoutException after 60 * 1000 = 60000 ms
            // without data, and that is what ends a stalled recv().
            Client_sslSocket.setSoTimeout(TIMEOUT_VALUE * 1000);
        } catch (IOException e) {
            // Every catch below does the same: print the trace, keep the exception message in
            // errMsg and return false.
            e.printStackTrace();
            errMsg=e.getMessage();
            return false;
        } catch (KeyManagementException e) {
            e.printStackTrace();
            errMsg=e.getMessage();
            return false;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            errMsg=e.getMessage();
            return false;
        } catch (CertificateException e) {
            e.printStackTrace();
            errMsg=e.getMessage();
            return false;
        } catch (Resources.NotFoundException e){
            e.printStackTrace();
            errMsg=e.getMessage();
            return false;
        } catch (KeyStoreException e){
            e.printStackTrace();
            errMsg=e.getMessage();
            return false;
        } catch (UnrecoverableKeyException e){
            e.printStackTrace();
            errMsg=e.getMessage();
            return false;
        }
        // Success clears any message left by an earlier call.
        errMsg="";
        return true;
    }

    /**
     * Wrappers kept between calls: send() replaces outPutStream on each call, while recv() creates
     * inPutStream once and reuses it until close().
     */
    private BufferedOutputStream outPutStream;
    private BufferedInputStream inPutStream;


    /** 获取网络输出流 */
    public BufferedOutputStream getOut(SSLSocket socket){
        // Returns null, after printing the trace, when the socket's output stream cannot be
        // obtained.
        BufferedOutputStream out=null;
        try {
            out=new BufferedOutputStream(socket
                    .getOutputStream());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return out;
    }

    /** 获取网络输入流 */
    public BufferedInputStream getIn(SSLSocket socket){
        // Same as getOut for the input side: null when getInputStream throws.
        BufferedInputStream in=null;
        try {
            in=new BufferedInputStream(socket.getInputStream());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return in;
    }


    /** 断开网络连接 */
    public boolean close(){
        // Starts from an empty message and appends one line per close that throws, so the result
        // is true only when every close succeeds.
        errMsg="";
        if(outPutStream!=null){
            try {
                outPutStream.close();
            } catch (Exception e) {
                e.printStackTrace();
                errMsg+= e.getMessage()+"\n";
            }
        }
        if(inPutStream!=null){
            try {
                inPutStream.close();
            } catch (Exception e) {
                e.printStackTrace();
                errMsg+= e.getMessage()+"\n";
            }
            // Nulling inPutStream makes the next recv() build a fresh wrapper over whatever socket
            // is current then.
            inPutStream=null;
        }
        if(Client_sslSocket!=null){
            try {
                Client_sslSocket.close();
                // Nulled only when close succeeds, after which getNetWork() reports false.
                Client_sslSocket=null;
            } catch (IOException e) {
                e.printStackTrace();
                errMsg+= e.getMessage()+"\n";
            }
        }
        return errMsg.isEmpty();
    }

    /** byte[]方式发送数据 */
    public boolean send(byte[] bOutData){
        // True only when write and flush both complete; a null socket or an IOException leaves it
        // false with errMsg set.
        boolean result = false;
        if(Client_sslSocket!=null){
            // A new buffered wrapper is made on every call; flush runs before returning, so
            // nothing stays in its buffer.
            outPutStream=getOut(Client_sslSocket);
            try {
                LogUtil.logWithInfo("发送前的数据:" + Util.BytesToString(bOutData), "e", Thread.currentThread().getStackTrace());
                outPutStream.write(bOutData);
                outPutStream.flush();
                result=true;
            } catch (IOException e) {
                e.printStackTrace();
                errMsg = "输出流数据异常";
                LogUtil.logWithInfo("发送数据失败", "e", Thread.currentThread().getStackTrace());
            }
        }else{
            errMsg="socket = null";
        }
        return result;
    }

    /** byte[]方式接收数据 */
    public byte[] recv(){
        int dataLength;
        byte[] bOutData=null;
        if(Client_sslSocket!=null){
            // One buffered wrapper serves every recv on this connection, so bytes it has read
            // ahead are returned by the next call.
            if(inPutStream==null){
                inPutStream=getIn(Client_sslSocket);
            }
            /** 超时设置 */
            Thread timeOutThread=new Thread(new TimeOutRunnable());
            // The timer thread runs alongside the blocking read and is told to stop through isStop
            // on each path below that finishes the read.
            timeOutThread.start();
            // A single read of at most 1024 bytes. It returns whatever has arrived, which may be
            // only part of a reply; the rest comes with the next recv. A peer silent for
            // TIMEOUT_VALUE seconds fails the read.
            byte[] data = new byte[1024];
            try {
                LogUtil.logWithInfo("开始读数据...","e",Thread.currentThread().getStackTrace());
                dataLength = inPutStream.read(data, 0, data.length);
                LogUtil.logWithInfo("读取完毕...","e",Thread.currentThread().getStackTrace());
            } catch (IOException e) {
                e.printStackTrace();
                errMsg = "读取网络数据失败";
                // isStop makes the timer thread end at its next check, up to one second later.
                isStop=true;
                return null;
            }
            // read returns -1 at end of stream, when the peer has closed its side.
            if(dataLength == -1){
                errMsg="网络输入缓存空间不足";
                isStop=true;
                return null;
            }else{
                LogUtil.logWithInfo("dateLength:" + dataLength, "e", Thread.currentThread().getStackTrace());
                // Trims the 1024-byte buffer to what was read: a 37-byte reply gives a 37-byte
                // array.
                bOutData = new byte[dataLength];
                System.arraycopy(data, 0, bOutData, 0, dataLength);
                // errMsg holds a success text here, so it is not empty after a good recv.
                errMsg="网络通讯成功";
                isStop=true;
            }
        }else{
            errMsg="socket = null";
        }
        return bOutData;
    }

    public String getErrMsg(){
        return errMsg;
    }

    /** Socket传送 */
    public boolean sendData(final byte[] bInData, final byte[] bOutData) {
        // Writes bOutData, then does one read into bInData; true when that read got any byte. The
        // streams and the connection are then closed whatever the outcome, so connect() is needed
        // before any further use.
        boolean result = false;
        if(Client_sslSocket!=null){
            BufferedInputStream in=getIn(Client_sslSocket);
            BufferedOutputStream out=getOut(Client_sslSocket);
            try {
                out.write(bOutData);
                out.flush();
                System.out.println("this is outputstream");
                // read gives -1 at end of stream and 0 only when bInData is empty, so both count
                // as failure.
                result = in.read(bInData) > 0;
                System.out.println("this is read over");
            } catch (IOException e1) {
                e1.printStackTrace();
            } finally {
                try {
                    out.close();
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // close() then closes the field streams and the socket and nulls Client_sslSocket,
                // so later send or recv calls report "socket = null".
                this.close();
            }
        }
        return result;
    }

    /**
     * 非标准连通性测试
     *
     * @return false 连接失败 true 连接成功
     */
    public boolean getNetWork() {
        // Only tests that a socket object is held, with no I/O: true after a successful connect(),
        // false once close() has closed the socket.
        if (Client_sslSocket != null) {
            return true;
        } else {
            return false;
        }
    }
}
